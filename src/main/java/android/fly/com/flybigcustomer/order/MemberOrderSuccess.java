/*
 * Confirmation screen after a successful order, with two exits. One button simply closes it. The
 * other closes it and then opens a new MemberOrderList so the user sees their orders.
 */
package android.fly.com.flybigcustomer.order;

import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class MemberOrderSuccess extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.member_order_success, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setNavigationTitle("订水成功");
        setBackButtonDefault();

        Button submitButton = (Button)findViewById(R.id.SubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        Button myOrderButton = (Button)findViewById(R.id.MyOrderButton);
        myOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is closed with the false flag before the order list is started, so
                // the list opens in its place.
                closeFragment(false);
                startFragment(new MemberOrderList());
            }
        });

    }
}
