/*
 * Shows one fragment at a time in R.id.fragment, each given a file path in its "path" argument:
 * first the source recording for EditVideoFragment, then the derived copy path for
 * EditResultFragment. Leaving goes back to MyRecordActivity through GameView.
 */
package com.brarofen.screenrecord.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.ui.fragment.EditResultFragment;
import com.brarofen.screenrecord.ui.fragment.EditVideoFragment;
import com.brarofen.screenrecord.ui.interfaces.GameView;

import java.io.File;

/**
 * Trimming screen for the recording at the "path" extra: the trimmer first, then the trimmed copy
 * in ScreenRecord/temp/ with its share options.
 */
public class EditVideoActivity extends ListenFinishActivity implements GameView
{
    private String path;

    @Override
    public int getContentViewId()
    {
        return R.layout.activity_edit_video;
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState)
    {
        path = getIntent().getStringExtra("path");
        // After a rotation the fragment manager restores the current fragment, so the trimmer is
        // added only on first creation; otherwise a restored result screen would be swapped back
        // to the trimmer.
        if (savedInstanceState == null)
        {
            showFragment(new EditVideoFragment(), path);
        }
    }

    /**
     * The trimmer saves its copy under the source's file name in the temp folder.
     */
    public void showEditResultFragment()
    {
        // For example, ScreenRecord/a.mp4 on external storage maps to ScreenRecord/temp/a.mp4.
        File copy = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ScreenRecord/temp/",
                new File(path).getName());
        showFragment(new EditResultFragment(), copy.getAbsolutePath());
    }

    @Override
    public void showMainFragment()
    {
        startActivity(new Intent(this, MyRecordActivity.class));
        // Finishing means that going back from the main screen does not return to the editor.
        finish();
    }

    private void showFragment(Fragment fragment, String fragmentPath)
    {
        Bundle bundle = new Bundle();
        bundle.putString("path", fragmentPath);
        fragment.setArguments(bundle);
        // replace drops whichever fragment was showing.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
    }
}
