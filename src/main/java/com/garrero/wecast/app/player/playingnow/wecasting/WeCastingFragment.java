/*
 * Shows the selected media (frame) of the current episode: its artwork, its title or text, a
 * horizontal list of all the episode's medias, an optional panel about the media's user, and a bar
 * of add, edit, delete and denounce buttons. Most of the work runs from Otto bus handlers that
 * react to the playlist and the services, re-render through updateControls and refresh the list
 * through refreshEpisodeMedias. mLastReloadedItem and mLastMediaReloadDate form a cache key that
 * decides whether new medias are requested. isUserInfoVisible switches between the title and the
 * user panel and also hides the buttons. Each write action checks authentication, then asks for
 * confirmation, then calls a service whose completion or failure event dismisses the progress
 * dialog.
 */
package com.garrero.wecast.app.player.playingnow.wecasting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.app.media.MediaActivity;
import com.garrero.wecast.events.media.EpisodeMediaUpdateEvent;
import com.garrero.wecast.events.player.EpisodeMediaEvent;
import com.garrero.wecast.events.player.EpisodeMediaUserEvent;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.events.services.ConnectivityEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.EpisodeMediaUser;
import com.garrero.wecast.models.MediaType;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.models.SyncStatus;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.Date;

/**
 * {@link Fragment} implementation used to show wecast media controls on
 * the webcasting now page
 *
 */
public class WeCastingFragment extends BaseFragment {
	private static final String TAG = WeCastingFragment.class.getName();

	/**
	 * The LinearLayoutManager instance to use in the episodes media recycler view.
	 */
    private LinearLayoutManager mLayoutManager;
    
    /**
     * The adapter instance to use in the episode media recycler view.
     */
    private EpisodeMediaAdapter mAdapter;
    
    /**
     * Determines whether the recycler view scroll should be animated or not.
     */
    private boolean shouldScrollImmediatelly = true;

    /**
     * The TextView instance used to show the title.
     */
	private TextView mTitleTextView;
	
	/**
	 * The TextView instance used to show the description of a text.
	 */
	private TextView mDescriptionView;
	
	/**
	 * The ImageView instance used to show the artwork.
	 */
	private ImageView mArtworkImageView;
	
	/**
	 * The ProgressBar shown while episode medias or user info are loading.
	 */
	private ProgressBar mMediasProgressBar;
	
	/**
	 * Determines whether we should show the user's info or not.
	 */
	private boolean isUserInfoVisible = false;
	
	/**
	 * The LinearLayout element containing all the user info.
	 */
	private LinearLayout mUserInfoLayout;
	
	/**
	 * The button allowing to show the user's info.
	 */
	private ImageButton mUserInfoButton;
	
	/**
	 * The ImageView to show the user's picture.
	 */
	private ImageView mUserPicture;
	
	/**
	 * The TextView to show the user's name.
	 */
	private TextView mUserName;
	
	/**
	 * The TextView to show a link to the Facebook page of the user.
	 */
	private TextView mUserLink;
	
	/**
	 * The RecyclerView element used to show the different frames loaded in the generated episode.
	 */
	private RecyclerView mRecyclerView;
	
	/**
	 * Bundle keys used to keep the media cache key across fragment recreation.
	 */
	private static final String LAST_RELOADED_ITEM = "last_reloaded_item";
	private static final String LAST_MEDIA_RELOAD_DATE = "last_media_reload_date";
	
	/**
	 * Time of the last media request. A null value forces loadMoreEpisodeMedias to request again.
	 */
	private Date mLastMediaReloadDate;
	/**
	 * Player item whose medias were last requested. It is compared with
	 * App.playlist().currentItem() by reference (!=), not with equals.
	 */
	private PlayerItem mLastReloadedItem;

	private ImageButton mAddFrameButton;

	private ImageButton mEditFrameButton;

	private ImageButton mDeleteFrameButton;

	private ImageButton mDenunciateFrameButton;

	/**
	 * Background of the frame buttons. Its alpha follows the same shouldShowButtons rule as the
	 * buttons.
	 */
	private ImageView mButtonsBar;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If nothing was saved, the item stays null and getLong yields 0, so the date becomes the
        // epoch. The null item still makes the next cache check request medias whenever there is a
        // current item.
        if (savedInstanceState != null) {
        	mLastReloadedItem = (PlayerItem)savedInstanceState.get(LAST_RELOADED_ITEM);
        	mLastMediaReloadDate = new Date(savedInstanceState.getLong(LAST_MEDIA_RELOAD_DATE));
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_wecasting,
				container, false);
		
        mArtworkImageView = (ImageView) rootView.findViewById(R.id.artwork);
        // Tapping the artwork asks for the current image media to be downloaded; see
        // loadFrameImage.
        mArtworkImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View imageView) {
				loadFrameImage();
			}
		});
        
        mTitleTextView = (TextView) rootView.findViewById(R.id.title);
        mDescriptionView = (TextView)rootView.findViewById(R.id.description);
        mUserInfoLayout = (LinearLayout)rootView.findViewById(R.id.user_layout);
        mUserInfoButton = (ImageButton)rootView.findViewById(R.id.user_info);
        mUserPicture = (ImageView)rootView.findViewById(R.id.user_picture);
        mUserName = (TextView)rootView.findViewById(R.id.user_name);
        mUserLink = (TextView)rootView.findViewById(R.id.user_link);
        mMediasProgressBar = (ProgressBar)rootView.findViewById(R.id.medias_progress_bar);
        
        mButtonsBar = (ImageView)rootView.findViewById(R.id.buttons_bar);
        mAddFrameButton = (ImageButton)rootView.findViewById(R.id.add_frame);
        mEditFrameButton = (ImageButton)rootView.findViewById(R.id.edit_frame);
        mDeleteFrameButton = (ImageButton)rootView.findViewById(R.id.delete_frame);
        mDenunciateFrameButton = (ImageButton)rootView.findViewById(R.id.denunciate_frame);
        
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.episode_medias);
        // The list scrolls horizontally and is not reversed, so adapter positions match the index
        // from getCurrentMediaIndex.
        mLayoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        
        // The adapter is built once over the list from getEpisodeMedias(). Later refreshes only
        // call notifyDataSetChanged and never hand the adapter a new list.
        mAdapter = new EpisodeMediaAdapter(App.playlist().getEpisodeMedias());
        mRecyclerView.setAdapter(mAdapter);
        
        // Each button only delegates to a private method. The write actions check authentication
        // themselves.
        mUserInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHideUser();
			}
		});
        
        mUserLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				visitUserOnFacebook();
			}
		});
        
        mAddFrameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chooseFrameTypeToAdd();
			}
		});
        
        mEditFrameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editFrame();
			}
		});
        
        mDeleteFrameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteFrame();
			}
		});
        
        mDenunciateFrameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				denunciateFrame();
			}
		});

		return rootView;
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The date is written only with the item, because loadMoreEpisodeMedias sets the two
        // together and forceRefresh clears them together.
        if (mLastReloadedItem != null) {
        	outState.putParcelable(LAST_RELOADED_ITEM, mLastReloadedItem);
        	outState.putLong(LAST_MEDIA_RELOAD_DATE, mLastMediaReloadDate.getTime());
        }
	}


	@Override
	public void onResume() {
		super.onResume();

    	// A delete or denounce may still be running from before the pause, so the progress dialog
    	// is shown again. The update completion or failure handlers dismiss it.
    	if (App.services().isUpdatingEpisodeMedia()) {
    		showProgressDialog();
    	}
		
		// A Handler created without arguments uses the main thread's looper, so the reload and
		// re-render run on the UI thread about 100 ms after onResume returns.
		new android.os.Handler().postDelayed(new Runnable() {
		    public void run() {
				App.playlist().reloadEpisodeMediaItems();
		    	updateControls();
		    }}, 100);
	}

	/**
	 * Updates all controls that references playing now web casting page.
	 */
	public void updateControls() {
		// Both steps read isUserInfoVisible and the landscape flag, so whoever changes those must
		// call this again.
		updateTitleAndDescription();
    	updateMediaButtons();
	}

	/**
	 * Triggered whenever the playlist item changes to another one.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void playlistItemChanged(PlaylistEvent.CurrentItemChanged event) {
		updateControls();
	}

	/**
	 * Triggered whenever the playlist episode media item finished
	 * being (re)loaded.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void episodeMediaReloaded(EpisodeMediaEvent.Reloaded event) {
		// The refresh runs first because updateMediaSelection inside it can change the current
		// media that updateControls then renders.
		refreshEpisodeMedias();
		updateControls();
	}
	
	/**
	 * Clearing both cache fields makes the next refresh jump rather than animate, and makes
	 * loadMoreEpisodeMedias request medias again. Both hold only while the playing-now tab is
	 * shown and there is a current episode.
	 */
	private void forceRefresh() {
		mLastReloadedItem = null;
		mLastMediaReloadDate = null;
		refreshEpisodeMedias();
	}
	
	@Subscribe
	public void episodeMediaForceRefresh(EpisodeMediaEvent.ForceRefresh event) {
		forceRefresh();
	}
	
	private void showProgressBar() {
		mMediasProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgressBar() {
		mMediasProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Triggered whenever the playlist episode media item finished
	 * being (re)loaded.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void episodeMediaLoaded(EpisodeMediaEvent.Loaded event) {
		hideProgressBar();
	}
	
	/**
	 * Triggered whenever the playlist episode media item failed
	 * to be (re)loaded.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void episodeMediaFailed(EpisodeMediaEvent.Failed event) {
		hideProgressBar();
	}

	/**
	 * Triggered whenever the player tab changes so we can
	 * handle updates if the user clicks on the episode medias tab.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void episodePlayerTabChanged(PlaylistEvent.PlayerTabChanged event) {
		// Medias are fetched only once the playing-now tab becomes visible. The cache check inside
		// still decides whether a request actually goes out.
		if (event.getPosition() == AppState.PLAYER_TAB_PLAYING_NOW) {
			loadMoreEpisodeMedias();
		}
	}
	
	private void refreshEpisodeMedias() {
		// True when there was no earlier reload or the current item differs by reference. The
		// first positioning on a new item then jumps instead of smooth-scrolling through the whole
		// list.
		shouldScrollImmediatelly = mLastReloadedItem == null || mLastReloadedItem != App.playlist().currentItem();

		// On other tabs the fetch is put off until episodePlayerTabChanged reports the playing-now
		// tab.
		if (App.state().getPlayerTabPosition() == AppState.PLAYER_TAB_PLAYING_NOW) {
			loadMoreEpisodeMedias();
		}
		
		// When updateMediaSelection(true) returns false, a LoadImage event is posted so the
		// artwork is still requested. When it returns true, no image request is posted from here.
		if (!App.playlist().updateMediaSelection(true)) {
			App.getBus().post(new EpisodeMediaEvent.LoadImage());
		}
		
		// The adapter is null until onCreateView has run, so bus events that arrive earlier only
		// update state.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void loadMoreEpisodeMedias() {
		final PlayerItem currentItem = App.playlist().currentItem();
		final Episode episode = App.playlist().currentEpisode();
		
		if (episode != null) {
			// Cache lifetime in minutes: 10 on Wi-Fi, 60 otherwise.
			int cacheMinutes = App.services().isWifiActive() ? 10 : 60; 
			
			// A request goes out when nothing was loaded, the item changed, the cache expired or
			// the episode is streaming. Streaming episodes therefore bypass the cache. For
			// example, if minutesBetween gives 30 for the same non-streaming item, Wi-Fi requests
			// again (30 > 10) but mobile data does not (30 > 60 is false).
			if (mLastMediaReloadDate == null || mLastReloadedItem != currentItem || 
					Utils.minutesBetween(new Date(), mLastMediaReloadDate) > cacheMinutes || episode.isStreaming) {
					new android.os.Handler().postDelayed(new Runnable() {
					    public void run() {
							App.playlist().loadLastUpdatedMediasOfCurrentItem();
							
							// The cache key is recorded only inside the delayed runnable, after
							// loadLastUpdatedMediasOfCurrentItem has been called.
							mLastReloadedItem = currentItem;
							mLastMediaReloadDate = new Date();
							
							// The bar is shown only if the services report a load in progress.
							// episodeMediaLoaded and episodeMediaFailed hide it.
							if (App.services().isLoadingEpisodeMedias()) {
								showProgressBar();
							}
					    }}, 100);
			}	
		}
	}

	/**
	 * Triggered whenever the connectivity status changes so 
	 * we can handle updates.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void connectivityChanged(ConnectivityEvent.Changed event) {
		// Rebinds every row of the list when connectivity changes.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Triggered whenever the selected media changes so
	 * we can do the necessary updates.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void episodeMediaChanged(final EpisodeMediaEvent.Changed event) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			
	    	// The user panel belongs to the previous media's user, so it is closed before
	    	// re-rendering the new selection.
	    	isUserInfoVisible = false;
			updateControls();
			
			// Scroll after a short delay, once the data change has been applied
			new android.os.Handler().postDelayed(new Runnable() {
			    public void run() {
					scrollToCurrentMedia(event.getEpisodeMedia());
			    }}, 100);
		}
	}

	/**
	 * The target index comes from App.playlist().getCurrentMediaIndex(), not from the parameter.
	 */
	private void scrollToCurrentMedia(EpisodeMedia nextEpisodeMedia) {
		if (mRecyclerView != null) {
			int currentMediaIndex = App.playlist().getCurrentMediaIndex();
			// Does nothing for an empty list or a negative index (no current media).
			if (App.playlist().getEpisodeMedias().size() > 0 && currentMediaIndex >= 0)
			{
				// Only the first scroll after a new item jumps. Clearing the flag makes later
				// selection changes within the same item animate.
				if (shouldScrollImmediatelly) {
				    mRecyclerView.scrollToPosition(currentMediaIndex);
				    shouldScrollImmediatelly = false;
				} else {
					mRecyclerView.smoothScrollToPosition(currentMediaIndex);
				}
			}
		}
	}

	/**
	 * Triggered whenever the selected media changes to 
	 * one without a valid frame so we can handle clearing of
	 * the current artwork image.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void episodeMediaClearArtwork(EpisodeMediaEvent.ClearArtwork event) {
    	// Clearing both the background and the drawable leaves the artwork empty.
    	mArtworkImageView.setBackgroundResource(0);
    	mArtworkImageView.setImageDrawable(null);
    	
    	Episode episode = App.playlist().currentEpisode();
    	EpisodeMedia episodeMedia = App.playlist().currentMedia();
 	
    	// This fallback runs only when downloads are limited to Wi-Fi and Wi-Fi is off. It tries
    	// the current media's image, or for a marker the first media's image. Text medias keep the
    	// empty artwork.
    	if (episode != null && episodeMedia != null && App.state().downloadOnWifiOnly() && !App.services().isWifiActive()) {
    		EpisodeMedia firstEpisodeMedia = App.playlist().firstMedia();
			if (episodeMedia.mediaType != MediaType.TEXT) {
				if (episodeMedia.mediaType.isMarker()) {
					if (firstEpisodeMedia != null) {
						firstEpisodeMedia.loadImage(mArtworkImageView, false, false);
					}
				} else {
			    	episodeMedia.loadImage(mArtworkImageView, false, false);
				}
			}
    	}
	}
	
	/**
	 * Triggered whenever the selected media image finishes loading.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void episodeMediaImageLoaded(EpisodeMediaEvent.ImageLoaded event) {
		// The bitmap carried by the event replaces whatever artwork is shown.
		mArtworkImageView.setImageBitmap(event.getBitmap());
	}

	private void updateTitleAndDescription() {
		// Landscape hides the title, the list, the user button and the frame buttons.
		boolean isLandscape = App.state().getResourceBoolean(R.bool.is_landscape);
		Episode episode = App.playlist().currentEpisode();
		
		if (episode != null) {
			EpisodeMedia episodeMedia = App.playlist().currentMedia();
			
			// Everything is hidden first and then only what applies is shown again, so no view
			// stays visible from the previous media type.
			mTitleTextView.setVisibility(View.GONE);
			mDescriptionView.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.GONE);
			mUserInfoButton.setVisibility(View.GONE);
			// Resets the 15% dimming that a denounced media may have set earlier.
			mArtworkImageView.setAlpha(1.0f);
			
			if (episodeMedia != null) {
				if (episodeMedia.mediaType == MediaType.TEXT) {
					mArtworkImageView.setBackgroundResource(0);
					mArtworkImageView.setImageDrawable(null);
					// Text medias have no artwork. The title and description are joined by a blank
					// line in the description view.
					mDescriptionView.setText(episodeMedia.title + "\n\n" + episodeMedia.description);
					mDescriptionView.setVisibility(View.VISIBLE);
				} else {
					// The title stays hidden in landscape and while the user panel is open. Its
					// text is still updated below.
					if (!isUserInfoVisible && !isLandscape) {
						mTitleTextView.setVisibility(View.VISIBLE);
					}
					
					// A marker shows the title of its media type instead of its own title.
					if (episodeMedia.mediaType.isMarker()) {
						mTitleTextView.setText(episodeMedia.mediaType.getTitle());
					} else {
						mTitleTextView.setText(episodeMedia.title);
					}
					
					// Prefixes the playback time. For example, if formattedTimeInterval gives
					// "01:30" and the title is "Intro", the text becomes "01:30 - Intro".
					mTitleTextView.setText(Utils.formattedTimeInterval(episodeMedia.playbackTime()) + " - " + mTitleTextView.getText());
				}
				
				if (episodeMedia.denounced) {
					mArtworkImageView.setAlpha(0.15f);
				}
			}
			
	    	// The list is shown only in portrait and only when the episode has medias.
	    	if (!isLandscape && App.playlist().getEpisodeMedias().size() > 0) {
	    		mRecyclerView.setVisibility(View.VISIBLE);
	    	}
			
	    	if (isUserInfoVisible) {
		        mUserInfoLayout.setVisibility(View.VISIBLE);
	    	} else {
		        mUserInfoLayout.setVisibility(View.GONE);
	    	}
			
			// The user button appears only in portrait for a media with a positive userId.
			if (!isLandscape && episodeMedia != null && episodeMedia.userId > 0) {
				mUserInfoButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void loadFrameImage() {
		EpisodeMedia episodeMedia = App.playlist().currentMedia();
    	// Only IMAGE medias can be force-downloaded. Other types ignore the tap.
    	if (episodeMedia != null && episodeMedia.mediaType == MediaType.IMAGE) {
    		App.getBus().post(new EpisodeMediaEvent.ForceDownload(episodeMedia));
    	}
	}
	
	private void showHideUser() {
		// Hiding is local. Showing needs a load first: the panel opens only in
		// episodeMediaUserLoaded, and the progress bar covers the wait.
		if (isUserInfoVisible) {
	    	isUserInfoVisible = false;
	    	updateControls();    		
		} else {
	    	EpisodeMedia episodeMedia = App.playlist().currentMedia();
	    	if (episodeMedia != null) {
	    		showProgressBar();
	    		App.services().loadEpisodeMediaUserInfo(episodeMedia);
	    	}
		}
	}
	
	/**
	 * Triggered whenever the facebook info of an user finished loading.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void episodeMediaUserLoaded(EpisodeMediaUserEvent.Loaded event) {
		EpisodeMediaUser user = event.getUser();
		
    	mUserName.setText(user.name);
  		// The link is kept as the view's tag and read back by visitUserOnFacebook.
  		mUserLink.setTag(user.fbLink);
  		
  		App.services().loadImage(user.fbPictureUrl, mUserPicture, true, null, false, R.drawable.ic_launcher_wecast, true);
  		// Set before updateControls so the title and the frame buttons hide while the panel is
  		// open.
  		isUserInfoVisible = true;
    	updateControls();
    	hideProgressBar();
	}
	
	/**
	 * Triggered whenever an user on which we wanted to load facebook info failed.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void episodeMediaUserFailed(EpisodeMediaUserEvent.Failed event) {
		hideProgressBar();
	}
	
	private void visitUserOnFacebook() {
		// The tag is set only in episodeMediaUserLoaded, before the panel holding this link
		// becomes visible.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)mUserLink.getTag())); 
		startActivity(intent); 
	}
	
	private void updateMediaButtons() {
		boolean isLandscape = App.state().getResourceBoolean(R.bool.is_landscape);
		Episode episode = App.playlist().currentEpisode();
		
		if (episode != null) {
			// Frames can be changed only while nothing is playing: the player state must be
			// MEDIA_NONE or MEDIA_PAUSED.
			boolean isForDownload = App.playlist().getPlayerState() == PlayerState.MEDIA_NONE || App.playlist().getPlayerState() == PlayerState.MEDIA_PAUSED;
			// Every condition must hold: portrait, not playing, user panel closed, and the episode
			// downloaded or streaming.
			boolean shouldShowButtons = !isLandscape && isForDownload & !isUserInfoVisible & (episode.downloaded || episode.isStreaming);
			EpisodeMedia episodeMedia = App.playlist().currentMedia();
			
			// Alpha 0 hides the bar while it keeps its place in the layout.
			mButtonsBar.setAlpha(shouldShowButtons ? 1.0f : 0.0f);
			
			if (shouldShowButtons) {
				// For a non-null media, editable and denounceable are mutually exclusive, split by
				// whether inclusionDate is set. For a null media both are false.
				boolean isEditable = episodeMedia != null && episodeMedia.inclusionDate != null;
				boolean isDenounceable = episodeMedia != null && episodeMedia.inclusionDate == null;
				// Markers can never be denounced.
				boolean isMarker = episodeMedia != null && episodeMedia.mediaType.isMarker();
				
		        mAddFrameButton.setEnabled(true);
		        mAddFrameButton.setAlpha(1.0f);
		        
		        mEditFrameButton.setEnabled(isEditable);
		        mEditFrameButton.setAlpha(mEditFrameButton.isEnabled() ? 1.0f : 0.5f);
		        
		        mDeleteFrameButton.setEnabled(isEditable);
		        // A disabled delete button is half visible, unless the media is denounceable, in
		        // which case it is fully transparent.
		        mDeleteFrameButton.setAlpha(mDeleteFrameButton.isEnabled() ? 1.0f : isDenounceable ? 0.0f : 0.5f);
		        
		        mDenunciateFrameButton.setEnabled(isDenounceable && !isMarker);
		        // Worked cases of the three alphas (edit/delete/denounce). A media with
		        // inclusionDate gives 1/1/0. A non-marker without it gives 0.5/0/1. A marker
		        // without it gives 0.5/0/0.5. A null media gives 0.5/0.5/0.
		        mDenunciateFrameButton.setAlpha(mDenunciateFrameButton.isEnabled() ? 1.0f : isDenounceable ? 0.5f : 0.0f);
		        // Clickability follows the enabled state.
		        mDenunciateFrameButton.setClickable(mDenunciateFrameButton.isEnabled());
			} else {
		        // Otherwise all four buttons are disabled and fully transparent.
		        mAddFrameButton.setEnabled(false);
		        mAddFrameButton.setAlpha(0.0f);
		        
		        mEditFrameButton.setEnabled(false);
		        mEditFrameButton.setAlpha(0.0f);
		        
		        mDeleteFrameButton.setEnabled(false);
		        mDeleteFrameButton.setAlpha(0.0f);
		        
		        mDenunciateFrameButton.setEnabled(false);
		        mDenunciateFrameButton.setAlpha(0.0f);
			}
		}
	}

	/**
	 * Triggered whenever the state of the player changes.
	 * 
	 * @param event - The event to handle.
	 */
	@Subscribe
	public void mediaPlayerStateChanged(PlaylistEvent.MediaPlayerStateChanged event) {
		updateMediaButtons();
	}

	private boolean isAuthenticated() {
		// Authenticated means the sync status is a Facebook login and the services hold a non-null
		// access token.
		boolean isAuthenticated = App.state().getSyncStatus() == SyncStatus.LOGGED_WITH_FACEBOOK && App.services().getFacebookAccessToken() != null;
		
		if (!isAuthenticated) {
			String message = App.state().getResourceString(R.string.wecasting_requires_facebook);
			if (App.state().getSyncStatus() == SyncStatus.LOGGED_WITH_EMAIL) {
				// The "$1" placeholder becomes the requires_logout text plus a space for an email
				// login, or is removed otherwise.
				message = message.replace("$1", App.state().getResourceString(R.string.requires_logout) + " ");
			} else {
				message = message.replace("$1", "");
			}
			
			AlertDialog.Builder alert = Utils.simpleConfirmationDialog(getActivity(), message, 
					R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
		        // Confirming logs out and opens the sync options screen. The requested action is
		        // not retried afterwards.
		        public void onClick(DialogInterface dialog, int which) {
		        	App.state().logout();
		    		App.getBus().post(new PlaylistEvent.GoToSettings(AppScreen.SYNC_OPTIONS));
		        }
			});
			alert.show();
		}
		
		return isAuthenticated;
	}
	
	private void chooseFrameTypeToAdd() {
		if (isAuthenticated()) {
			// The popup is anchored to the add button. The chosen menu item's id becomes the
			// media_kind extra in addFrame.
			PopupMenu popup = new PopupMenu(getActivity(), mAddFrameButton);
	        MenuInflater inflater = popup.getMenuInflater();
	        inflater.inflate(R.menu.media_type_popup, popup.getMenu());
	        
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					addFrame(menuItem.getItemId());
					return true;
				}
			});
	        
	        popup.show();
		}
	}
	
	/**
	 * Reached only from the popup in chooseFrameTypeToAdd, after its authentication check.
	 */
	private void addFrame(int resourceId) {
    	Episode episode = App.playlist().currentEpisode();
    	if (episode != null) {
    		Intent intent = new Intent(getActivity(), MediaActivity.class);
        	intent.putExtra("episode", episode);
        	intent.putExtra("media_kind", resourceId);
        	intent.putExtra("is_adding", true);
        	
        	startActivityForResult(intent, 0);
    	}
	}
	
	private void editFrame() {
		if (isAuthenticated()) {
	    	Episode episode = App.playlist().currentEpisode();
	    	EpisodeMedia episodeMedia = App.playlist().currentMedia();
	    	
	    	if (episode != null && episodeMedia != null) {
	    		// A locked media shows an alert instead of opening the editor.
	    		if (episodeMedia.locked) {
	    			showAlertMessage(R.string.episode_media_edit_locked);
	    		} else {
		    		Intent intent = new Intent(getActivity(), MediaActivity.class);
		        	intent.putExtra("episode", episode);
		        	intent.putExtra("episode_media", episodeMedia);	        	
		        	intent.putExtra("is_adding", false);
		
		        	startActivityForResult(intent, 0);
	    		}
	    	}
		}

	}
	
	private void deleteFrame() {
		if (isAuthenticated()) {
			// The media is captured when the button is tapped, so confirming deletes that media
			// even if the selection changes before the dialog is answered.
			final EpisodeMedia episodeMedia = App.playlist().currentMedia();
			
			AlertDialog.Builder alert = Utils.simpleConfirmationDialog(getActivity(), App.state().getResourceString(R.string.confirm_deletion), 
					R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Dismissed by deleteCompleted or deleteFailed.
		        	showProgressDialog();
		    		App.services().deleteEpisodeMedia(episodeMedia);
		        }
			});
			alert.show();
		}
	}
	
	private void denunciateFrame() {
		if (isAuthenticated()) {
			final EpisodeMedia episodeMedia = App.playlist().currentMedia();
			
			// Locked comes before already-denounced, so a locked denounced media shows only the
			// locked message.
			if (episodeMedia.locked) {
				showAlertMessage(R.string.episode_media_edit_locked);
			} else if (episodeMedia.denounced) {
				showAlertMessage(R.string.denounce_already_made);
			} else {
				String[] items = App.state().getResourceStringArray(R.array.denounce_options);
				AlertDialog.Builder alert = Utils.simpleChoiceDialog(
						new ContextThemeWrapper(getActivity(), android.R.style.Theme_Material_Light), 
						App.state().getResourceString(R.string.why_content_is_inappropriate), items, 
						new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	showProgressDialog();
			    		// The 0-based index of the chosen option is sent as a 1-based reason: the
			    		// first option is sent as 1.
			    		App.services().denunciateEpisodeMedia(episodeMedia, which + 1);
			        }
				});
				alert.show();
			}
		}
	}

	@Subscribe
	public void deleteCompleted(EpisodeMediaUpdateEvent.DeleteCompleted event) {
		// The cache is cleared first so the list is fetched again without the deleted media. The
		// controls are updated and the dialog dismissed after that.
		forceRefresh();
		updateControls();
		dismissProgressDialog();
	}

	@Subscribe
	public void deleteFailed(EpisodeMediaUpdateEvent.DeleteFailed event) {
		// On failure the list and cache stay as they are. Only the dialog closes and an error is
		// shown.
		dismissProgressDialog();
		showAlertMessage(R.string.error_on_episode_media_deletion);
	}
	
	@Subscribe
	public void denounceCompleted(EpisodeMediaUpdateEvent.DenounceCompleted event) {
		// Same refresh order as deleteCompleted, followed by a confirmation message.
		forceRefresh();
		updateControls();
		dismissProgressDialog();
		showAlertMessage(R.string.denounce_sent);
	}

	@Subscribe
	public void denounceFailed(EpisodeMediaUpdateEvent.DenounceFailed event) {
		// The media stays as it is. Only the dialog closes and an error is shown.
		dismissProgressDialog();
		showAlertMessage(R.string.error_on_episode_media_denounce);
	}
	
}
