/*
 * A confirmation screen shown after a ticket package purchase, offering three exits. One closes
 * the screen; the other two close it and open the ticket group list or the goods order list.
 */
package android.fly.com.flybigcustomer.ticket;

import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.order.GoodsList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class TicketPackageSuccess extends MyFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ticket_package_success, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setNavigationTitle("水票购买成功");
        setBackButtonDefault();
        Button submitButton = (Button) findViewById(R.id.SubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen with the no-argument closeFragment.
                closeFragment();
            }
        });

        Button myTicketButton = (Button) findViewById(R.id.MyTicketButton);
        myTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with the false flag and then starts the next fragment, the same order
                // TicketPackageShow uses to open this screen.
                closeFragment(false);
                startFragment(new TicketGroupList());
            }
        });

        Button memberOrderButton = (Button) findViewById(R.id.MemberOrderButton);
        memberOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same close-then-start order as the ticket button, but it opens the goods order
                // list.
                closeFragment(false);
                startFragment(new GoodsList());
            }
        });
    }
}
