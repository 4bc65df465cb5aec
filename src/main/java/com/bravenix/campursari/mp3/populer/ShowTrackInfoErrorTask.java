/*
 * Runnable that closes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{

	ShowTrackInfoErrorTask(Audio614700 player)
	{
		owner = player;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio614700 owner;
}
