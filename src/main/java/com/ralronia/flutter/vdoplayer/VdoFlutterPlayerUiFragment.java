/*
 * After the base UI fragment creates its view, this looks up the nested player fragment by id in
 * the child fragment manager. It then gives that fragment's view RelativeLayout parameters that
 * fill the parent in both directions.
 */
package com.ralronia.flutter.vdoplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

public class VdoFlutterPlayerUiFragment extends VdoPlayerUIFragment {
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		VdoPlayerSupportFragment fragment = (VdoPlayerSupportFragment) getChildFragmentManager().findFragmentById(com.ralronia.aegis.R.id.online_vdo_player_fragment);
		// If the id is not found, nothing changes. requireView throws if the found fragment has no
		// view yet.
		if (fragment != null) {
			fragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}
}
