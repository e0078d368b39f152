/*
 * Asks for usage-access permission on a screen that fades in over 600 ms. Tapping the first item
 * opens the system usage-access settings and a second later a guide activity, or only shows a
 * toast when access is already granted. Each onResume re-checks access, swaps the state icon and,
 * once granted, enables the button that ends this step. That button starts ControlService with the
 * "startAllTask" command and asks the host MyRecordActivity to show the app UI.
 */
package com.brarofen.screenrecord.ui.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.transition_control.ControlService;
import com.brarofen.screenrecord.ui.activity.MyRecordActivity;
import com.brarofen.screenrecord.ui.activity.PermissionGuideActivity;
import com.brarofen.screenrecord.util.PermissionUtil;

public class PermissionRequestFragment extends Fragment {
    final int REQUEST_PERMISSION = 1;
    private View view;
    private ImageView ivPermissionState;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_permission_request, container, false);
        ObjectAnimator.ofFloat(view, "alpha", 0, 1).setDuration(600).start();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.p1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!PermissionUtil.usageAccessGranted(getActivity())) {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // Shown one second later so that the guide activity opens over the system
                    // settings screen, unless this screen has been closed by then.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                startActivity(new Intent(getActivity(), PermissionGuideActivity.class));
                            }
                        }
                    }, 1000);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.special_tip).setVisibility(View.VISIBLE);
        ivPermissionState = (ImageView) view.findViewById(R.id.cb);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checking on every resume, not once at creation, updates the icon and button when the
        // user comes back from the settings screen.
        if (!PermissionUtil.usageAccessGranted(getActivity())) {
            ivPermissionState.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_permission_arrow));
        } else {
            ivPermissionState.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_permission_granted));
            enableButton();
        }
    }


    /**
     * Runs each time onResume finds access granted, so the listener is set again on each such
     * resume; until the first call the button keeps the enabled state its layout gives it.
     */
    public void enableButton() {
        view.findViewById(R.id.btn).setEnabled(true);
        view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyRecordActivity) getActivity()).hideRequestPermission();
                // The service learns which task to run from the "command" string extra.
                Intent intent = new Intent(getActivity(), ControlService.class);
                intent.putExtra("command", "startAllTask");
                getActivity().startService(intent);
                ((MyRecordActivity) getActivity()).showAppUi(true);
            }
        });
    }

}
