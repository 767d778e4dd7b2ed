/*
 * Base class for app pages, which are fragments stacked in the activity's page container above the
 * tab content. onActivityCreated fills the public helper fields that subclasses rely on from then
 * on. startFragment pushes a page and closeFragment pops it, while topPage and isTrueVisible work
 * out which page is on top. openLinkUrl turns an in-app link into either a tab switch or a new
 * page. Subclasses react to links, broadcasts and back-stack changes by overriding the empty
 * hooks.
 */
package android.fly.com.flybigcustomer.myui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.inc.MyHandler;
import android.fly.com.flybigcustomer.index.Index;
import android.fly.com.flybigcustomer.mode.APIRequest;
import android.fly.com.flybigcustomer.mode.Config;
import android.fly.com.flybigcustomer.mode.User;
import android.fly.com.flybigcustomer.myview.DropHUD;
import android.fly.com.flybigcustomer.myview.LoadingView;
import android.fly.com.flybigcustomer.myview.MyNumKeyboard;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class MyFragment extends Fragment {

    public Context myContext = null;
    public FragmentManager fragmentManager = null;
    public MyHandler myHandler = null;
    public User user = null;
    public Config config = null;
    public MyFunction myFunc = new MyFunction();
    public APIRequest apiRequest = null;
    public DropHUD dropHUD = null;
    public LoadingView loadingView = null;
    public MyNumKeyboard myNumKeyboard = null;
    public LayoutInflater mInflater = null;
    public boolean isFirstStart = true;
    public boolean isNeedToRefresh = false;
    /**
     * Set by startFragment to the page that opened this one; null for pages not opened that way.
     */
    public MyFragment fromFragment = null;
    private BroadcastReceiver broadcastReceiver = null;

    /**
     * openLinkUrl searches these subpackages in this order, and the first one holding a class
     * named after the Controller parameter wins.
     */
    private static final String[] PAGE_PACKAGES = {"user", "bigcustomer", "order", "ticket"};

    public MyFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        myContext = activity;
        fragmentManager = activity.getSupportFragmentManager();
        mInflater = LayoutInflater.from(activity);
        // The helpers are built only while myHandler is still null, so a repeated
        // onActivityCreated on the same instance keeps the existing objects. Context, manager and
        // inflater are refreshed on every call.
        if (myHandler == null) {
            myHandler = new MyHandler();
            user = new User(activity);
            config = new Config(activity);
            apiRequest = new APIRequest(activity, this);
            dropHUD = new DropHUD(activity);
            loadingView = new LoadingView(activity);
            myNumKeyboard = new MyNumKeyboard(activity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isFirstStart) {
            isFirstStart = false;
        } else {
            //选项卡再次打开
            onFragmentManagerBackStackChanged();
        }
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(myContext).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (loadingView != null && loadingView.isStarting) {
            loadingView.stopAnimation();
        }
        super.onDestroy();
    }

    /**
     * Looks only inside this fragment's own view, and returns null before the view exists or after
     * it is destroyed.
     */
    public View findViewById(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    /**
     * Both this method and setBackButtonDefault expect the page layout to contain the shared
     * title-bar ids. Call them only after the view exists, because findViewById returns null
     * before then.
     */
    public void setNavigationTitle(String title) {
        ((TextView) findViewById(R.id.PageTitle)).setText(title);
    }

    public void setBackButtonDefault() {
        Button backButton = (Button) findViewById(R.id.PageLeftBtn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    public void startFragment(MyFragment fragment) {
        startFragment(fragment, null);
    }

    /**
     * Arguments are set before the transaction, because a fragment's arguments cannot be changed
     * once it is added. The page is added rather than replaced, so the pages beneath keep their
     * views, and the back-stack entry lets back or closeFragment remove it again.
     */
    public void startFragment(MyFragment fragment, Bundle bundle) {
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        fragment.fromFragment = this;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.IndexPageFrameLayout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void closeFragment() {
        closeFragment(true);
    }

    /**
     * 关闭最上层页面；false 为立即关闭（随后接着打开新页面时用）
     */
    public void closeFragment(boolean animated) {
        // popBackStack only queues the pop, while popBackStackImmediate performs it, along with
        // other pending transactions, before returning.
        if (animated) {
            fragmentManager.popBackStack();
        } else {
            fragmentManager.popBackStackImmediate();
        }
    }

    public void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(myContext).sendBroadcast(intent);
    }

    /**
     * Needs myContext, so call it from onActivityCreated or later. Each of the three actions is
     * routed to its own overridable hook, and onDestroy removes the receiver.
     */
    public void registerBroadcast() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.fly.com.flybigcustomer.UserLogin".equals(action)) {
                    receiveBroadcastUserLogin(context, intent);
                } else if ("android.fly.com.flybigcustomer.BigCustomerMessageReply".equals(action)) {
                    receiveBroadcastBigCustomerMessageReply(context, intent);
                } else if ("android.fly.com.flybigcustomer.BigCustomerRecharge".equals(action)) {
                    receiveBroadcastBigCustomerRecharge(context, intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.fly.com.flybigcustomer.UserLogin");
        filter.addAction("android.fly.com.flybigcustomer.BigCustomerMessageReply");
        filter.addAction("android.fly.com.flybigcustomer.BigCustomerRecharge");
        LocalBroadcastManager.getInstance(myContext).registerReceiver(broadcastReceiver, filter);
    }

    protected void receiveBroadcastUserLogin(Context context, Intent intent) {
    }

    protected void receiveBroadcastBigCustomerMessageReply(Context context, Intent intent) {
    }

    protected void receiveBroadcastBigCustomerRecharge(Context context, Intent intent) {
    }

    /**
     * MyFragmentActivity calls this for each MyFragment on every back-stack change, and onStart
     * calls it on each start after the first; it does nothing by default.
     */
    public void onFragmentManagerBackStackChanged() {
    }

    /**
     * 最上层的页面（IndexPageFrameLayout 中最后加入的）
     */
    public static MyFragment topPage(FragmentManager fragmentManager) {
        // The loop keeps overwriting topFragment, so it returns the last matching fragment in
        // getFragments(). Fragments in other containers or without a view are ignored, and null
        // means no page is stacked.
        MyFragment topFragment = null;
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof MyFragment && fragment.getId() == R.id.IndexPageFrameLayout && fragment.getView() != null) {
                topFragment = (MyFragment) fragment;
            }
        }
        return topFragment;
    }

    /**
     * 是否为用户当前看到的页面
     */
    public boolean isTrueVisible() {
        if (!isAdded() || isDetached() || getView() == null) {
            return false;
        }
        MyFragment topFragment = topPage(fragmentManager);
        // With no stacked page, the visible one is the tab fragment in IndexFrameLayout. Otherwise
        // only the top page counts, so a tab lying under a page gets false.
        return topFragment == null ? getId() == R.id.IndexFrameLayout : topFragment == this;
    }

    /**
     * Both keyboard helpers act on the activity's currently focused view, and do nothing when no
     * view has focus or the fragment is detached.
     */
    public void hideKeyboard() {
        View focusView = getActivity() == null ? null : getActivity().getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        View focusView = getActivity() == null ? null : getActivity().getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 打开应用内链接：Controller 为页面名称，其余参数交给该页面
     */
    public void openLinkUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String controller = uri.getQueryParameter("Controller");
            // Links without a Controller parameter go to the system as an ACTION_VIEW intent in a
            // new task.
            if (controller == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myContext.startActivity(intent);
                return;
            }
            JSONObject linkDic = new JSONObject();
            Bundle bundle = new Bundle();
            // Every query parameter is copied into both a JSON object for openByLinkUrl and a
            // Bundle for the new page's arguments; the query Controller=Foo&id=5 puts Controller
            // and id in both.
            for (String key : uri.getQueryParameterNames()) {
                linkDic.put(key, uri.getQueryParameter(key));
                bundle.putString(key, uri.getQueryParameter(key));
            }
            Class<?> fragmentClass = null;
            // With Controller=Foo this tries user.Foo, then bigcustomer.Foo, order.Foo and
            // ticket.Foo under the app package, stopping at the first that loads; an unknown name
            // returns below with no action.
            for (String pagePackage : PAGE_PACKAGES) {
                try {
                    fragmentClass = Class.forName("android.fly.com.flybigcustomer." + pagePackage + "." + controller);
                    break;
                } catch (ClassNotFoundException ex) {
                }
            }
            if (fragmentClass == null) {
                return;
            }
            // These casts assume myContext is the Index activity; a failed cast falls into the
            // catch below.
            Index index = (Index) myContext;
            for (int i = 0; i < index.mFragmentArray.length; i++) {
                if (index.mFragmentArray[i] == fragmentClass) {
                    //选项卡页面：关闭上层页面，切换选项卡
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    index.mTabHost.setCurrentTab(i);
                    // Running pending transactions makes the newly selected tab's fragment
                    // attached before it is looked up by tag. That tab receives only linkDic, not
                    // the Bundle.
                    fragmentManager.executePendingTransactions();
                    MyFragment tabFragment = (MyFragment) fragmentManager.findFragmentByTag(index.mTabHost.getCurrentTabTag());
                    if (tabFragment != null) {
                        tabFragment.openByLinkUrl(linkDic);
                    }
                    return;
                }
            }
            // newInstance needs a public no-argument constructor. openByLinkUrl runs before the
            // page is added, so before its onActivityCreated has set the helper fields.
            MyFragment fragment = (MyFragment) fragmentClass.newInstance();
            fragment.openByLinkUrl(linkDic);
            startFragment(fragment, bundle);
        } catch (Exception ex) {
            // Any failure, including a bad cast or instantiation, is only printed.
            System.out.println("openLinkUrl Exception:" + ex);
        }
    }

    public void openByLinkUrl(JSONObject linkDic) {
    }

    /**
     * Returning true lets MyFragmentActivity pop the back stack; a page that handles back itself
     * returns false.
     */
    public boolean onBackPressed() {
        return true;
    }
}
