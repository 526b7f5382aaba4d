/*
 * Shows the settings menu: the user's name, buttons for profile, password, winning history and
 * logout, and five informational links. Profile and password open their own activities, while
 * history and logout are handed to HomeActivity. The link addresses are read from preferences
 * once, when the view is built, and opened in a Custom Tab by openLink. Each resume hides
 * HomeActivity's menu, registers this fragment and reloads the displayed name.
 */
package com.norralor.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norralor.android.R;
import com.norralor.android.activity.ChangePasswordActivity;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.activity.UpdateProfileActivity;
import com.norralor.android.model.User;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;

public class OptionFragment extends BaseFragment {
    /**
     * Bound in onViewCreated and filled in onResume, which runs after it.
     */
    TextView tv_name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The header's back arrow goes through the activity's own back handling.
        view.findViewById(R.id.ib_back).setOnClickListener(v -> getActivity().onBackPressed());

        TextView tv_play = view.findViewById(R.id.tv_play);

        tv_name = view.findViewById(R.id.tv_name);

        Button btn_profile = view.findViewById(R.id.btn_profile);
        Button btn_history = view.findViewById(R.id.btn_history);
        Button btn_about = view.findViewById(R.id.btn_about);
        Button btn_how_works = view.findViewById(R.id.btn_how_works);
        Button btn_rules = view.findViewById(R.id.btn_rules);
        Button btn_connect = view.findViewById(R.id.btn_connect);
        Button btn_change_password = view.findViewById(R.id.btn_password);
        Button btn_logout = view.findViewById(R.id.btn_logout);
        Button btn_terms = view.findViewById(R.id.btn_terms);

        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(tv_name, true);
        Font.loadSecondaryFont(btn_profile);
        Font.loadSecondaryFont(btn_history);
        Font.loadSecondaryFont(btn_about);
        Font.loadSecondaryFont(btn_how_works);
        Font.loadSecondaryFont(btn_rules);
        Font.loadSecondaryFont(btn_connect);
        Font.loadSecondaryFont(btn_change_password);
        Font.loadSecondaryFont(btn_terms);
        Font.loadSecondaryFont(btn_logout);

        btn_logout.setOnClickListener(v -> logout());

        btn_profile.setOnClickListener(v -> startActivity(new Intent(getActivity(), UpdateProfileActivity.class)));
        btn_history.setOnClickListener(v -> HomeActivity.getInstance().gotoWinningHistory());
        btn_change_password.setOnClickListener(v -> startActivity(new Intent(getActivity(), ChangePasswordActivity.class)));

        // get links
        String aboutUsLink = Preference.getString(getContext(), "about_us_link", "");
        String howItWorks = Preference.getString(getContext(), "how_it_works_link", "");
        String rules = Preference.getString(getContext(), "waw_rules_link", "");
        String terms = Preference.getString(getContext(), "terms_link", "");
        String socialLink = Preference.getString(getContext(), "connect_with_us_link", "");

        // Each lambda captures the string read above, so a link stored after the view was built is
        // only picked up when the view is recreated. Until then, a link that was empty keeps
        // showing the not-available toast.
        btn_about.setOnClickListener(v -> openLink(aboutUsLink));
        btn_how_works.setOnClickListener(v -> openLink(howItWorks));
        btn_rules.setOnClickListener(v -> openLink(rules));
        btn_connect.setOnClickListener(v -> openLink(socialLink));
        btn_terms.setOnClickListener(v -> openLink(terms));
    }

    /**
     * Opens the link in a Custom Tab whose toolbars use the app's primary colours. A link not yet
     * stored by a home refresh is empty, and no app opens it, so only a toast answers.
     */
    void openLink(String link) {
        if (link.isEmpty()) {
            Toast("Link not available yet!!! Try again later");
            return;
        }
        // Uri.parse accepts any string without checking that it is a well-formed address.
        Uri uri = Uri.parse(link);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        builder.setSecondaryToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(getContext(), uri);
    }

    private void logout() {
        // Delegated entirely to HomeActivity; this fragment clears nothing itself.
        HomeActivity.getInstance().logout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the two home screens, this one hides the activity menu and sets no tab index.
        HomeActivity.getInstance().hideMenu();
        HomeActivity.getInstance().registerCurrentFragment(this);

        // show username
        User user = User.getCurrentUser(this.getContext());
        tv_name.setText(user.getName());
    }
}
