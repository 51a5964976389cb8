/*
 * newInstance stores the URL in the fragment's arguments, which survive recreation. onCreateView
 * loads that URL into a freshly inflated web view each time the view is created.
 */
package camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.galnorex.gwl.app.MyWebView;
import net.galnorex.gwl.app.R;

/**
 * A tab of the main screen: one web page in a MyWebView.
 */
public class WebTabFragment extends Fragment {
    public MyWebView webView;

    public static WebTabFragment newInstance(String url) {
        WebTabFragment fragment = new WebTabFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_web_content, container, false);
        webView = view.findViewById(R.id.sellWv1);
        // getArguments is non-null only when the fragment was made through newInstance; a fragment
        // built directly throws here.
        webView.loadUrl(getArguments().getString("url"));
        return view;
    }
}
