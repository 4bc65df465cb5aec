/*
 * Builds a two-column RecyclerView grid from a string array of activity class names. Each cell's
 * text is the label that the package manager loads for that class, and a click starts that
 * activity by class name. The adapter holds the array, so a cell's position maps straight to the
 * class it opens.
 */
package com.bravenix.campursari.mp3.populer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: a grid of the player screens named in home_screen_classes, each under its
 * manifest label; a tap opens that screen. activity_000_classes names this class as the screens'
 * Up target.
 */
public class HomeActivity extends AppCompatActivity {

	private static final int COLUMNS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		RecyclerView grid = findViewById(R.id.home_grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		grid.setAdapter(new ScreenAdapter(getResources().getStringArray(R.array.home_screen_classes)));
	}

	/**
	 * Looks the class up in this package's manifest. A name in the array with no activity entry
	 * fails with IllegalStateException while its cell is bound.
	 */
	private CharSequence getScreenTitle(String className) {
		PackageManager packageManager = getPackageManager();
		try {
			return packageManager.getActivityInfo(new ComponentName(this, className), 0).loadLabel(packageManager);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(className + " is not in the manifest", e);
		}
	}

	private final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final String[] classNames;

		ScreenAdapter(String[] classNames) {
			this.classNames = classNames;
		}

		@Override
		public int getItemCount() {
			return classNames.length;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item, parent, false);
			// An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
			final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(cell) {
			};
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time, not when the holder is made, because the
					// holder is reused for other rows. NO_POSITION comes while the adapter is
					// changing, and then the click is dropped.
					int position = holder.getAdapterPosition();
					if (position != RecyclerView.NO_POSITION) {
						startActivity(new Intent().setClassName(HomeActivity.this, classNames[position]));
					}
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(getScreenTitle(classNames[position]));
		}
	}
}
