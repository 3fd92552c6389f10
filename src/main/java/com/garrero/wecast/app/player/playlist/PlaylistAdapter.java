/*
 * Binds the playlist's PlayerItem list to RecyclerView rows, looking up each row's Episode through
 * App.playlist() to show the title, icon, remaining time, state icons and download progress. Row
 * taps go to the playlist's play, pause, reset or change-item calls unless multi-selection takes
 * them, long taps start the fragment's action mode, and the per-row popup menu runs download,
 * removal, share and navigation actions. Each holder is on the App bus only while attached to the
 * window, so its @Subscribe methods refresh the remaining time and download percentage from posted
 * events. Row clicks set the shared loadIconsImmediately flag, which every later icon load reads.
 */
package com.garrero.wecast.app.player.playlist;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bignerdranch.android.recyclerviewchoicemode.MultiSelector;
import com.bignerdranch.android.recyclerviewchoicemode.SwappingHolder;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.models.CleanUpPolicy;
import com.garrero.wecast.models.DownloadStatus;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlaybackStatus;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.AccessibilityUtils;
import com.garrero.wecast.utils.ShareUtils;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	@SuppressWarnings("unused")
	private static final String TAG = PlaylistAdapter.class.getName();
	/**
	 * Kept as passed in, with no copy; getItemCount, getItemAt and binding read it directly, so
	 * whoever changes the list must notify the adapter.
	 */
	private List<PlayerItem> items;
	private BaseFragment baseFragment;
	/**
	 * When true, icons are loaded immediately. Set to true whenever an item is clicked.
	 */
	private boolean loadIconsImmediately = false;
	/**
	 * Copied into each holder's keepHours on bind, which changes how updateDuration formats the
	 * remaining time; only rows bound after a change pick it up.
	 */
	private boolean isAccessibilityEnabled = false;

	public PlaylistAdapter(BaseFragment baseFragment, List<PlayerItem> items) {
		this.baseFragment = baseFragment;
		this.items = items;
		isAccessibilityEnabled = AccessibilityUtils.isEnabled();
	}

	/**
	 * Read in updateIcon at bind time, so it affects only rows bound after this call.
	 */
	public void setLoadIconsImmediately(boolean loadIconsImmediately) {
		this.loadIconsImmediately = loadIconsImmediately;
	}

	public void setAccessibilityEnabled(boolean isAccessibilityEnabled) {
		this.isAccessibilityEnabled = isAccessibilityEnabled;
	}

	@Override
	public void onViewAttachedToWindow(ViewHolder holder) {
		// Registering on attach means only rows on screen receive playback and download progress
		// events.
		App.getBus().register(holder);
	}

	@Override
	public void onViewDetachedFromWindow(ViewHolder holder) {
		// Pairs with the registration on attach, so a detached holder waiting for reuse stops
		// updating views that may be rebound to another item.
		App.getBus().unregister(holder);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final Context context = parent.getContext();
		View v =
				LayoutInflater.from(context).inflate(R.layout.item_playlist_episode, parent, false);
		final ViewHolder vh = new ViewHolder(v, baseFragment.getMultiSelector());

		// The listener is built once per holder and reads vh.item at click time, so it follows
		// whatever item the holder is rebound to.
		vh.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadIconsImmediately =
						true;

				boolean canClickItem = true;
				//If the episode is moving, block click action.
				if (vh.item.downloadStatus == DownloadStatus.MOVING) {
					canClickItem = false;
				}

				//We need to check if we are in multi select mode and call the tap selection action
				if (canClickItem && baseFragment.isMultiSelectionEnabled() &&
						baseFragment.getMultiSelector().tapSelection(vh)) {
					canClickItem = false;
				}

				if (canClickItem) {
					// Choices: the current item while playing is paused, the current item while
					// starting is reset, and anything else (another item, or the current one when
					// paused or idle) goes through changeItemManually.
					boolean isCurrentItem = vh.item.equals(App.playlist().currentItem());
					PlayerState mediaPlayerState = App.playlist().getPlayerState();

					//Click on the current item, toggle play/pause if the current item is played
					if (isCurrentItem && mediaPlayerState == PlayerState.MEDIA_PLAYING) {
						App.playlist().pauseCurrent();
					} else if (isCurrentItem && mediaPlayerState == PlayerState.MEDIA_STARTING) {
						App.playlist().reset();
					} else {
						App.playlist().changeItemManually(vh.item);
					}
				}
			}
		});

		if (baseFragment.isMultiSelectionEnabled()) {
			//Long click starts the action mode and selects the item
			vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Read before startActionMode, because the selector may be selectable
					// afterwards; when it was not, every row is rebound so updateButtons hides the
					// drag icons.
					boolean wasNotSelectable = !baseFragment.getMultiSelector().isSelectable();
					baseFragment.startActionMode();
					baseFragment.getMultiSelector().setSelected(vh, true);
					if (wasNotSelectable) {
						notifyDataSetChanged();
					}
					// Returning true consumes the long press, so the row's click listener does not
					// also run.
					return true;
				}
			});
		}
		vh.episodeMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(vh, v, context);
			}
		});

		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// item and keepHours are set first because updateDuration reads both.
		holder.item = items.get(position);
		holder.keepHours = isAccessibilityEnabled;
		Episode episode = App.playlist().episodeFromItem(holder.item);
		// When the holder is rebound to the same episode, the remaining time last set by an
		// UpdatePlaybackProgress event is kept instead of being reset from the stored position.
		if (holder.episode == null || !holder.episode.equals(episode)) {
			holder.updateDuration(episode.position,
					episode.durationInMiliseconds()); //Cover the case when the episode has changed
		}
		// Must be set before updateControls, which reads vh.episode.
		holder.episode = episode;
		updateIcon(holder, position, episode);
		updateControls(holder, position);
		updateButtons(holder);
	}

	private void updateIcon(final ViewHolder holder, int position, Episode episode) {
		// Need to reset the image resource because if this view is reusing this same view holder, stale data will show up otherwise.
		holder.iconImageView.setImageDrawable(null);
		//Background color chosen by position until the icon is loaded
		holder.iconImageView.setBackgroundResource(Utils.iconColorByPosition(position));
		// On success the placeholder colour is replaced by white behind the loaded image; on error
		// the colour chosen by position stays.
		Callback callback = new Callback() {
			@Override
			public void onSuccess() {
				//Set the background color back
				holder.iconImageView
						.setBackgroundColor(App.state().getResourceColor(android.R.color.white));
			}

			@Override
			public void onError() {

			}
		};
		App.services().loadImage(episode.imageUrl(), holder.iconImageView, loadIconsImmediately,
				callback);
	}

	/**
	 * Downloads that are neither complete nor streaming show download state, and other rows show
	 * playback state only when they are the current index. For example, a WAITING download gets
	 * ic_waiting and no progress bar, while the current downloaded row in MEDIA_SEEKING gets a
	 * spinner with no percentage. Other rows get no status icon.
	 */
	private void updateControls(ViewHolder vh, int position) {
		vh.titleTextView.setText(vh.episode.title);

		PlayerState mediaPlayerState = App.playlist().getPlayerState();

		boolean showDownloadProgress = false;
		boolean showLoadingProgress = false;
		int statusBackgroundResource = 0;//0 means no status icon is shown

		if (!vh.episode.downloaded && !vh.episode.isStreaming) {
			if (vh.item.downloadStatus == DownloadStatus.RUNNING ||
					vh.item.downloadStatus == DownloadStatus.MOVING) {
				showDownloadProgress = true;
			} else if (vh.item.downloadStatus == DownloadStatus.INTERRUPTED) {
				statusBackgroundResource = R.drawable.ic_interrupted;
			} else if (vh.item.downloadStatus == DownloadStatus.PAUSED) {
				statusBackgroundResource = R.drawable.ic_interrupted;
			} else if (vh.item.downloadStatus == DownloadStatus.WAITING) {
				statusBackgroundResource = R.drawable.ic_waiting;
			} else if (vh.item.downloadStatus == DownloadStatus.WITHOUT_DISK_SPACE) {
				statusBackgroundResource = R.drawable.ic_waiting_disk_space;
			}
		} else {
			if (App.playlist().getCurrentItemIndex() == position) {
				if (mediaPlayerState == PlayerState.MEDIA_SEEKING ||
						mediaPlayerState == PlayerState.MEDIA_STARTING) {
					showLoadingProgress = true;
				} else if (mediaPlayerState == PlayerState.MEDIA_PLAYING) {
					statusBackgroundResource = R.drawable.ic_playlist_playing;
				} else if (mediaPlayerState == PlayerState.MEDIA_NONE ||
						mediaPlayerState == PlayerState.MEDIA_PAUSED) {
					if (vh.item.playbackStatus == PlaybackStatus.ERROR) {
						statusBackgroundResource = R.drawable.ic_interrupted;
					}
				} else if (mediaPlayerState == PlayerState.MEDIA_ERROR) {
					statusBackgroundResource = R.drawable.ic_interrupted;
				} else {
					statusBackgroundResource = R.drawable.ic_waiting;
				}
			}
		}

		vh.hasMediaImageView.setVisibility(vh.episode.hasMedia ? View.VISIBLE : View.GONE);
		vh.downloadedImageView.setVisibility(vh.episode.downloaded ? View.VISIBLE : View.GONE);
		vh.streamingImageView.setVisibility(vh.episode.isStreaming ? View.VISIBLE : View.GONE);

		vh.statusImageView.setBackgroundResource(statusBackgroundResource);
		vh.statusImageView.setVisibility(statusBackgroundResource == 0 ? View.GONE : View.VISIBLE);
		// The bar serves both download and loading progress, but the percentage text appears only
		// for downloads.
		vh.progressBar.setVisibility(showDownloadProgress || showLoadingProgress ? View.VISIBLE :
				View.GONE);
		vh.progressTextView.setVisibility(showDownloadProgress ? View.VISIBLE : View.GONE);
		vh.updateProgressText();
	}

	private void updateButtons(ViewHolder vh) {
		// INVISIBLE rather than GONE keeps the handle's space, so row layout does not shift when
		// selection mode starts.
		boolean showDragIcon = !(baseFragment.getMultiSelector().isSelectable());
		vh.dragIconImageView.setVisibility(showDragIcon ? View.VISIBLE : View.INVISIBLE);
	}

	public PlayerItem getItemAt(int position) {
		// Past the end this returns null instead of throwing; a negative position still throws
		// from List.get.
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	private void showMenu(final ViewHolder vh, View v, Context context) {
		if (vh == null || vh.episode == null) {
			return;
		}
		PopupMenu popup = new PopupMenu(context, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.playlist_popup, popup.getMenu());

		MenuItem removeItem = popup.getMenu().findItem(R.id.remove);
		// The label reads "delete" only for a downloaded episode under the IMMEDIATELY clean-up
		// policy; both labels run the same removeEpisodeFromPlaylist.
		if (!vh.episode.downloaded ||
				App.state().episodeCleanUpPolicy() != CleanUpPolicy.IMMEDIATELY) {
			removeItem.setTitle(App.state().getResourceString(R.string.remove));
		} else {
			removeItem.setTitle(App.state().getResourceString(R.string.delete));
		}

		MenuItem startDownloadItem = popup.getMenu().findItem(R.id.start_download);
		// For example, WITHOUT_DISK_SPACE shows "start download", and on mobile data with the
		// wifi-only setting on it also shows "force download".
		startDownloadItem
				.setVisible(vh.item.downloadStatus == DownloadStatus.PAUSED || vh.item.downloadStatus == DownloadStatus.INTERRUPTED ||
						vh.item.downloadStatus == DownloadStatus.WITHOUT_DISK_SPACE);
		MenuItem stopDownloadItem = popup.getMenu().findItem(R.id.stop_download);
		stopDownloadItem.setVisible(vh.item.downloadStatus == DownloadStatus.RUNNING);

		MenuItem forceDownloadItem = popup.getMenu().findItem(R.id.force_download);
		// Force download appears only when the wifi-only setting is what holds a waiting item
		// back: internet up, no wifi, setting enabled.
		forceDownloadItem
				.setVisible((vh.item.downloadStatus == DownloadStatus.WAITING || vh.item.downloadStatus == DownloadStatus.WITHOUT_DISK_SPACE) &&
						App.services().isInternetAlive() && !App.services().isWifiActive() &&
						App.state().downloadOnWifiOnly());

		MenuItem transferAgainItem = popup.getMenu().findItem(R.id.transfer_again);
		transferAgainItem.setVisible(vh.episode.downloaded &&
				vh.item.playbackStatus == PlaybackStatus.ERROR);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Unknown ids return false, so the click is not consumed.
				switch (menuItem.getItemId()) {
				case R.id.show_notes:
					showNotes(vh);
					break;

				case R.id.go_to_podcast:
					goToPodcast(vh);
					break;

				case R.id.share:
					share(vh);
					break;

				case R.id.remove:
					removeEpisodeFromPlaylist(vh);
					break;

				case R.id.stop_download:
					stopDownload(vh);
					break;

				case R.id.start_download:
					startDownload(vh);
					break;

				case R.id.force_download:
					forceDownload(vh);
					break;

				case R.id.transfer_again:
					transferAgain(vh);
					break;

				default:
					return false;
				}
				return true;
			}
		});
		popup.show();
	}

	private void removeEpisodeFromPlaylist(ViewHolder vh) {
		if (vh.episode != null) {
			App.playlist().removeItem(vh.item);
		}
	}

	/**
	 * Cancels, clears the downloaded mark, then sets PAUSED locally and rebinds just this row,
	 * which shows ic_interrupted and makes "start download" visible in the menu.
	 */
	private void stopDownload(ViewHolder vh) {
		//Mark the file as paused
		App.playlist().cancelDownload(vh.episode, true);
		App.playlist().markEpisodeAsNotDownloaded(vh.episode);
		vh.item.downloadStatus = DownloadStatus.PAUSED;
		notifyItemChanged(items.indexOf(vh.item));
	}

	private void startDownload(ViewHolder vh) {
		// Resetting to NONE lets processItems treat the item as not yet handled and pick it up
		// again.
		vh.item.downloadStatus = DownloadStatus.NONE;
		App.playlist().processItems(); //This is the place where the download should start
	}

	private void forceDownload(ViewHolder vh) {
		// A positive downloadId means a download exists, and it is cancelled before the forced one
		// is requested; forceDownload is set before downloadEpisode reads the item.
		if (vh.episode.downloadId > 0) {
			App.playlist().cancelDownload(vh.episode, true);
		}
		vh.item.forceDownload = true;
		App.playlist().downloadEpisode(vh.item);

	}

	/**
	 * Offered only for downloaded episodes whose playback failed (see the transfer_again
	 * visibility).
	 */
	private void transferAgain(ViewHolder vh) {
		//Remove the existing file and download it again
		App.playlist().removeDownloadedEpisode(vh.episode);
		vh.item.downloadStatus = DownloadStatus.NONE;
		vh.item.forceDownload = true;
		App.playlist().downloadEpisode(vh.item);
	}

	/**
	 * Showing notes and opening the podcast are handled by whoever listens on the bus, not by the
	 * adapter.
	 */
	private void showNotes(ViewHolder vh) {
		App.getBus().post(new PlaylistEvent.ShowNotes(vh.episode));
	}

	private void goToPodcast(ViewHolder vh) {
		App.getBus().post(new PlaylistEvent.GoToPodcast(vh.episode));
	}

	private void share(ViewHolder vh) {
		ShareUtils.shareEpisode(vh.episode, baseFragment.getActivity());
	}

	/**
	 * episode, item and keepHours are package-private and set only by the adapter in
	 * onBindViewHolder; the subscribers below read them.
	 */
	public static class ViewHolder extends SwappingHolder {
		public ImageView dragIconImageView;
		public ImageView iconImageView;
		public TextView titleTextView;
		public TextView durationTextView;
		public ImageView downloadedImageView;
		public ImageView streamingImageView;
		public ImageView hasMediaImageView;
		public ImageView statusImageView;
		public ProgressBar progressBar;
		public TextView progressTextView;
		public FrameLayout episodeMenuButton;
		public FrameLayout episodeMenuLayout;
		Episode episode;
		PlayerItem item;
		boolean keepHours = false;

		public ViewHolder(View v, MultiSelector multiSelector) {
			super(v, multiSelector);
			dragIconImageView = (ImageView) v.findViewById(R.id.drag);
			iconImageView = (ImageView) v.findViewById(R.id.icon);
			titleTextView = (TextView) v.findViewById(R.id.title);
			durationTextView = (TextView) v.findViewById(R.id.duration);
			downloadedImageView = (ImageView) v.findViewById(R.id.downloaded_icon);
			streamingImageView = (ImageView) v.findViewById(R.id.streaming_icon);
			hasMediaImageView = (ImageView) v.findViewById(R.id.has_media_icon);
			statusImageView = (ImageView) v.findViewById(R.id.status);
			progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
			progressTextView = (TextView) v.findViewById(R.id.progress_text);
			episodeMenuLayout = (FrameLayout) v.findViewById(R.id.menu_layout);
			episodeMenuButton = (FrameLayout) v.findViewById(R.id.button_menu);
		}

		/**
		 * Events for other episodes are ignored, so each row updates only for its own episode.
		 */
		@Subscribe
		public void updatePlaybackProgress(PlaylistEvent.UpdatePlaybackProgress event) {
			//Check if same episode
			if (event.getEpisode().equals(episode)) {
				updateDuration(event.getPosition(), event.getDuration());
			}
		}

		/**
		 * The position is subtracted only for NONE or COMPLETED items; otherwise the full duration
		 * shows. For example, duration 600000 and position 150000 give 450000 when COMPLETED but
		 * 600000 when RUNNING. A result of zero or less clears the text and disables it.
		 */
		private void updateDuration(int position, int duration) {
			int timeLeft = duration;
			if (item.downloadStatus == DownloadStatus.NONE ||
					item.downloadStatus == DownloadStatus.COMPLETED) {
				timeLeft -= position;
			}
			if (timeLeft > 0) {
				durationTextView.setText(Utils.formattedTimeInterval(timeLeft, keepHours));
				durationTextView.setEnabled(true);
			} else {
				durationTextView.setText("");
				durationTextView.setEnabled(false);
			}
		}

		@Subscribe
		public void updateDownloadProgress(PlaylistEvent.UpdateDownloadProgress event) {
			// The event only triggers a refresh matched by downloadId; the percentage itself comes
			// from item.downloadProgress.
			if (episode != null && event.getDownloadId() == episode.downloadId) {
				updateProgressText();
			}
		}

		public void updateProgressText() {
			if (item != null) {
				// For example, progress 42 shows " 42%" with a content description of the
				// downloading string followed by " 42%". At zero the text is cleared and made
				// unfocusable, so accessibility focus skips it.
				if (item.downloadProgress > 0) {
					progressTextView.setText(" " + item.downloadProgress + "%");
					progressTextView.setFocusable(true);
					progressTextView.setContentDescription(
							App.state().getResourceString(R.string.downloading) +
									progressTextView.getText());
				} else {
					progressTextView.setText("");
					progressTextView.setFocusable(false);
				}
			}
		}
	}

}
