/*
 * Shows the user's favourites as one scrolling list split into sections for songs, news articles,
 * contests and videos, each under a header row, or shows an empty-state layout when there are
 * none. populateFavouritesList builds a RecyclerView around FavouritesAdapter, which rebuilds its
 * list into these sections. getItemViewType turns each row's type string into a view type, and
 * that code picks both the holder made in onCreateViewHolder and the branch in onBindViewHolder. A
 * row can be removed from the song popup menu, from the expired-item dialog, or through the
 * long-press FavouritesActionMode. Each path tells ApplicationActivity, removes the row from the
 * adapter's list and notifies the adapter.
 */
package com.prilano.radio.library.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilano.library.util.Logs;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.FavouritedItem;
import com.prilano.radio.library.model.RssFeedItem;
import com.prilano.radio.library.model.VideoFeed;
import com.prilano.radio.library.model.song.RecentlyPlayedSong;
import com.prilano.radio.library.ui.ondemand.VideoPlaylistView;
import com.prilano.radio.library.util.HttpTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one child: nothing, the empty-state layout, or a single RecyclerView. The items
 * and recyclerView fields are set only when a non-empty list is shown.
 */
public class FavouritesView extends FrameLayout {
	private List<FavouritedItem> items;
	private RecyclerView recyclerView;
	
	public FavouritesView(Context context) {
		super(context);
	}
	
	public FavouritesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FavouritesView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Each call first removes the previous child, so calling it again replaces the content. A null
	 * list leaves the view blank. The context must be an ApplicationActivity, because the adapter
	 * is given a cast of it.
	 */
	public void populateFavouritesList(List<FavouritedItem> myItems) {
		removeAllViews();
		if (myItems == null) {
			return;
		} else if (myItems.size() == 0) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View emptyView = inflater.inflate(R.layout.favourites_empty, this, false);
			addView(emptyView);
		} else if (myItems.size() > 0) {
			items = myItems;
			recyclerView = new RecyclerView(this.getContext());
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
			recyclerView.setAdapter(new FavouritesAdapter((ApplicationActivity) getContext(), items));
			addView(recyclerView);
		}
	}
	
	/**
	 * Each row is either a real favourite or a header FavouritedItem built from a JSON object that
	 * holds only a "type" value.
	 */
	public static final class FavouritesAdapter extends BaseRecyclerAdapter<FavouritedItem, BaseRecyclerAdapter.BaseViewHolder> {
		/**
		 * These are the codes returned by getItemViewType. The four header codes share one layout
		 * and differ only in the title set in onBindViewHolder.
		 */
		public final static int SONG_VIEWTYPE           = 100;
		public final static int NEWS_CONTESTS_VIEWTYPE  = 101;
		public final static int SONG_HEADER_VIEWTYPE    = 102;
		public final static int NEWS_HEADER_VIEWTYPE    = 103;
		public final static int CONTEST_HEADER_VIEWTYPE = 104;
		public final static int VOD_VIDEO_VIEWTYPE      = 105;
		public final static int VOD_HEADER_VIEWTYPE		= 106;
		
		private ApplicationActivity activity;
		
		/**
		 * Rebuilds data into sections in a fixed order: songs, articles, contests, videos. Each
		 * section is preceded by its header. For example, two songs, no articles and one contest
		 * give five rows: songHeader, song, song, contestHeader, contest.
		 */
		public FavouritesAdapter(ApplicationActivity activity, List<FavouritedItem> data) {
			super(data);
			this.activity = activity;
			// Stable ids come from getItemId, which returns the position itself.
			setHasStableIds(true);
			
			try {
				List<FavouritedItem> songs = new ArrayList<>(),
									 articles = new ArrayList<>(),
									 contests = new ArrayList<>(),
									 videos = new ArrayList<>();
				JSONObject songHeader = new JSONObject(); songHeader.put("type", "songHeader");
				JSONObject contestHeader = new JSONObject(); contestHeader.put("type", "contestHeader");
				JSONObject newsHeader = new JSONObject(); newsHeader.put("type", "newsHeader");
				JSONObject videoHeader = new JSONObject(); videoHeader.put("type", "videoHeader");
				
				// Every item is tested against all four types. An item whose type matches none of
				// them is not copied, so it does not appear in the rebuilt list.
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i).type.equals("typeSong")) {
						songs.add(data.get(i));
					}
					if (data.get(i).type.equals("typeNewsArticle")) {
						articles.add(data.get(i));
					}
					if (data.get(i).type.equals("typeContest")) {
						contests.add(data.get(i));
					}
					if (data.get(i).type.equals("videoOnDemand")) {
						videos.add(data.get(i));
					}
				}
				// Cleared only after the loop, because the section lists are filled by reading
				// data.
				this.data.clear();
				
				// A header is added only when its section has at least one item, so empty sections
				// show no header.
				if (songs.size() > 0) {
					this.data.add(new FavouritedItem(songHeader));
					this.data.addAll(songs);
				}
				if (articles.size() > 0) {
					this.data.add(new FavouritedItem(newsHeader));
					this.data.addAll(articles);
				}
				if (contests.size() > 0) {
					this.data.add(new FavouritedItem(contestHeader));
					this.data.addAll(contests);
				}
				if (videos.size() > 0) {
					this.data.add(new FavouritedItem(videoHeader));
					this.data.addAll(videos);
				}
			} catch (JSONException e) {
				Logs.printStackTrace(e);
			}
		}
		
		@Override
		public BaseRecyclerAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseRecyclerAdapter.BaseViewHolder holder = null;
			View view = null;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			switch (viewType) {
				case SONG_VIEWTYPE:
					view = inflater.inflate(R.layout.favourited_song_cell, parent, false);
					holder = new FavouriteSongViewHolder(view);
					break;
				case NEWS_CONTESTS_VIEWTYPE:
					view = inflater.inflate(R.layout.favourited_news_contest_cell, parent, false);
					holder = new FavouriteNewsContestViewHolder(view);
					break;
				case SONG_HEADER_VIEWTYPE:
				case NEWS_HEADER_VIEWTYPE:
				case CONTEST_HEADER_VIEWTYPE:
				case VOD_HEADER_VIEWTYPE:
					view = inflater.inflate(R.layout.favourited_header_cell, parent, false);
					holder = new HeaderViewHolder(view);
					break;
				case VOD_VIDEO_VIEWTYPE:
					view = inflater.inflate(R.layout.favourited_video_cell, parent, false);
					holder = new FavouriteVideoViewHolder(view);
				default:
			}
			
			return holder;
		}
		
		@Override
		public void onBindViewHolder(BaseRecyclerAdapter.BaseViewHolder holder, int position) {
			
			// The listeners below capture this position. After a removal, later rows get their new
			// positions only when they are rebound, which is why each removal also notifies the
			// range after the removed row.
			final FavouritedItem favouritedItem = data.get(position);
			
			switch (holder.getItemViewType()) {
				case SONG_VIEWTYPE:
					
					final FavouriteSongViewHolder songViewHolder = (FavouriteSongViewHolder) holder;
					songViewHolder.title.setText(favouritedItem.title);
					songViewHolder.artist.setText(favouritedItem.artist);
					
					Glide.with(songViewHolder.image.getContext())
							.load(Uri.decode(favouritedItem.imageUrl))
							.error(R.drawable.defaultalbumimage)
							.into(songViewHolder.image);
					
					// A long press shows the cell's delete overlay and starts a contextual action
					// mode that acts on this same position. The mode hides the overlay again when
					// it ends.
					songViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override public boolean onLongClick(View v) {
							selectCell(songViewHolder);
							activity.startActionMode(new FavouritesActionMode(activity, songViewHolder, data, position, FavouritesAdapter.this));
							return true;
						}
					});
					
					songViewHolder.more.setOnClickListener(new OnClickListener() {
						@Override public void onClick(final View moreButton) {
							final PopupMenu menu = new PopupMenu(activity, moreButton);
							menu.getMenuInflater().inflate(R.menu.menu_favourites_dropdown, menu.getMenu());
							// The Spotify entries are removed when the song has no key or the
							// activity has the Spotify menu turned off.
							if (favouritedItem.spotifyKey == null || favouritedItem.spotifyKey.isEmpty() || !activity.spotifyMenuItemEnabled) {
								menu.getMenu().removeItem(R.id.listenonspotify);
								menu.getMenu().removeItem(R.id.addtospotify);
							}
							menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									int itemId = item.getItemId();
									if (itemId == R.id.share) {
										RecentlyPlayedSong rps = new RecentlyPlayedSong(favouritedItem.json, favouritedItem.artist, favouritedItem.title, favouritedItem.imageUrl, favouritedItem.spotifyKey);
										// The literal "%s" is passed as an argument, so the share
										// text keeps a %s placeholder in that slot.
										activity.onShareClicked(String.format(activity.getString(R.string.share_text_past), rps.songTitle, rps.artist, "%s", activity.homeStation.androidAppDownloadUrl));
										return true;
									}
									if (itemId == R.id.removeFromFavourites) {
										// The player view refreshes its icons after the favourite
										// is gone.
										removeFromFavourites(position);
										activity.playerView.setIcons();
										return true;
									}
									return false;
								}
							});
							menu.show();
						}
					});
					break;
				case NEWS_CONTESTS_VIEWTYPE:
					// The pattern follows the field order of Date.toString output, with English
					// day and month names and kk hours running 1–24. If parsing fails, the current
					// time is kept and used as the item's date.
					SimpleDateFormat gmtSdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
					Date newsContestDate = new Date();
					try {
						newsContestDate = gmtSdf.parse(favouritedItem.publishDate);
					} catch (ParseException e) {
						Logs.printStackTrace(e);
					}
					
					// Copied into a final local so the anonymous listeners below can use it.
					final Date finalDate = newsContestDate;
					final FavouriteNewsContestViewHolder newsContestCell = (FavouriteNewsContestViewHolder) holder;
					
					newsContestCell.itemView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							selectCell(newsContestCell);
							activity.startActionMode(new FavouritesActionMode(activity, newsContestCell, data, position, FavouritesAdapter.this));
							return true;
						}
					});
					
					newsContestCell.itemView.setOnClickListener(new OnClickListener() {
						@Override public void onClick(View v) {
							if (favouritedItem.type.equals("typeNewsArticle")) {
								final RssFeedItem feedItem = new RssFeedItem(finalDate, "", favouritedItem.description, favouritedItem.imageUrl, favouritedItem.itemWebUrl, favouritedItem.title);
								// Fetching the article URL checks that it is still reachable. On
								// success the article opens. On error a dialog says it has
								// expired, and pressing OK removes it from favourites.
								new HttpTask(favouritedItem.itemWebUrl) {
									@Override
									public void onDataReady(String data) {
										// The flag blocks opening a second view while
										// containerAboveFavourites is already true. It is set
										// before the item opens.
										if (!activity.containerAboveFavourites) {
											activity.containerAboveFavourites = true;
											activity.onRssFeedItemClick(feedItem, true);
										}
									}
									
									@Override
									public void onError(String error) {
										new AlertDialog.Builder(activity).setTitle(R.string.article_expired).setMessage(R.string.article_expired_message)
												.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														removeFromFavourites(position);
														dialog.dismiss();
													}
												}).show();
									}
								}.execute();
							} else if (favouritedItem.type.equals("typeContest")) {
								new HttpTask(favouritedItem.itemWebUrl) {
									@Override
									public void onDataReady(String data) {
										// Contests are opened with false as the second argument,
										// where articles pass true.
										RssFeedItem feedItem = new RssFeedItem(finalDate, "", favouritedItem.description, favouritedItem.imageUrl, favouritedItem.itemWebUrl, favouritedItem.title);
										if (!activity.containerAboveFavourites) {
											activity.containerAboveFavourites = true;
											activity.onRssFeedItemClick(feedItem, false);
										}
									}
									
									@Override
									public void onError(String error) {
										new AlertDialog.Builder(activity).setTitle(R.string.contest_expired).setMessage(R.string.contest_expired_message)
												.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														removeFromFavourites(position);
														dialog.dismiss();
													}
												}).show();
									}
								}.execute();
							}
						}
					});
					
					newsContestCell.title.setText(favouritedItem.title);
					if (favouritedItem.type.equals("typeNewsArticle")) {
						// Only articles show a date, formatted with the full month name in the
						// default locale. Contests get blank text.
						newsContestCell.publishTime.setText(new SimpleDateFormat("MMMM dd, yyyy").format(newsContestDate));
					} else {
						newsContestCell.publishTime.setText("");
					}
					Glide.with(newsContestCell.image.getContext())
							.load(Uri.decode(favouritedItem.imageUrl))
							.error(R.drawable.img_default_placeholder)
							.into(newsContestCell.image);
					break;
				case SONG_HEADER_VIEWTYPE:
					HeaderViewHolder songHeaderHolder = (HeaderViewHolder) holder;
					songHeaderHolder.title.setText(activity.getString(R.string.songs_title));
					break;
				case NEWS_HEADER_VIEWTYPE:
					HeaderViewHolder newsHeaderHolder = (HeaderViewHolder) holder;
					newsHeaderHolder.title.setText(activity.getString(R.string.articles_title));
					break;
				case CONTEST_HEADER_VIEWTYPE:
					HeaderViewHolder contestHeaderHolder = (HeaderViewHolder) holder;
					contestHeaderHolder.title.setText(activity.getString(R.string.contests_title));
					break;
				case VOD_HEADER_VIEWTYPE:
					HeaderViewHolder videoHeaderHolder = (HeaderViewHolder) holder;
					videoHeaderHolder.title.setText(activity.getString(R.string.videos_title));
					break;
				case VOD_VIDEO_VIEWTYPE:
					final FavouriteVideoViewHolder videoViewHolder = (FavouriteVideoViewHolder) holder;
					videoViewHolder.title.setText(favouritedItem.title);
					// Duration and publish date are shown as stored, joined by a spaced bar.
					videoViewHolder.durationAndPublishTime.setText(favouritedItem.duration+"  |  "+favouritedItem.publishDate);
					
					Glide.with(activity)
							.load(Uri.decode(favouritedItem.imageUrl))
							.error(R.drawable.defaultalbumimage)
							.into(videoViewHolder.image);
					
					// Builds a JSON object in the shape VideoFeed.Video is built from. Fields the
					// favourite lacks are filled with "0": the id and the date timestamp. The
					// numeric bcid is passed as a string.
					JSONObject json = new JSONObject();
					try {
						JSONObject dateJson = new JSONObject();
						dateJson.put("display", favouritedItem.publishDate);
						dateJson.put("timestamp", "0");
						JSONObject thumbnailJson = new JSONObject();
						thumbnailJson.put("src", favouritedItem.imageUrl);
						
						json.put("title", favouritedItem.title)
								.put("bcid", Long.toString(favouritedItem.bcid))
								.put("thumbnail", thumbnailJson)
								.put("id", "0")
								.put("duration", favouritedItem.duration)
								.put("url", favouritedItem.itemWebUrl)
								.put("date", dateJson);
					} catch (JSONException e) {
						Logs.printStackTrace(e);
					}
					
					// Built once per bind, so the click listener below always opens the video of
					// the row it was bound to.
					final VideoFeed.Video video = new VideoFeed.Video(json);
					
					videoViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							selectCell(videoViewHolder);
							activity.startActionMode(new FavouritesActionMode(activity, videoViewHolder, data, position, FavouritesAdapter.this));
							return true;
						}
					});
					
					videoViewHolder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Audio playback is stopped before a video is shown.
							if (activity.isAudioPlaying()) {
								activity.togglePlayback(false);
							}
							
							// An existing VideoPlaylistView, found by its NAME tag, is reused so
							// the container holds only one. Otherwise a new one is tagged and
							// added to fill the container.
							if (!video.isEmpty) {
								if (activity.containerAbovePlayerView.findViewWithTag(VideoPlaylistView.NAME) != null) {
									((VideoPlaylistView) activity.containerAbovePlayerView.findViewWithTag(VideoPlaylistView.NAME))
											.setupVideoPlayer(video, null, 0, 0);
								} else {
									VideoPlaylistView videoPlaylistView = new VideoPlaylistView(activity);
									videoPlaylistView.setupVideoPlayer(video, null, 0, 0);
									videoPlaylistView.setTag(VideoPlaylistView.NAME);
									activity.containerAbovePlayerView.addView(videoPlaylistView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
								}
							}
						}
					});
					break;
				default:
			}
		}
		
		@Override
		public long getItemId(int position) {
			// Because ids equal positions, rows below a removed row take new ids after it is gone.
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Articles and contests share one view type. onBindViewHolder tells them apart by
			// their type string. A type not listed here returns -100.
			FavouritedItem fvItem = data.get(position);
			if (fvItem.type.equals("typeSong")) {
				return SONG_VIEWTYPE;
			} else if (fvItem.type.equals("typeNewsArticle") || fvItem.type.equals("typeContest")) {
				return NEWS_CONTESTS_VIEWTYPE;
			} else if (fvItem.type.equals("songHeader")) {
				return SONG_HEADER_VIEWTYPE;
			} else if (fvItem.type.equals("contestHeader")) {
				return CONTEST_HEADER_VIEWTYPE;
			} else if (fvItem.type.equals("newsHeader")) {
				return NEWS_HEADER_VIEWTYPE;
			} else if (fvItem.type.equals("videoHeader")) {
				return VOD_HEADER_VIEWTYPE;
			} else if (fvItem.type.equals("videoOnDemand")) {
				return VOD_VIDEO_VIEWTYPE;
			}
			return -100;
		}
		
		@Override
		public int getItemCount() {
			return super.getItemCount();
		}
		
		/**
		 * The overlay shown here is hidden in FavouritesActionMode.onDestroyActionMode.
		 */
		private void selectCell(BaseRecyclerAdapter.BaseViewHolder holder) {
			holder.itemView.findViewById(R.id.deleteOverlay).setVisibility(View.VISIBLE);
		}
		
		/**
		 * Songs are removed from the activity by key, and every other type by title. The range
		 * notice rebinds the rows that moved up. For example, with five rows, removing position 1
		 * notifies removal at 1 and then a range of 3 starting at 1, since 4 rows remain.
		 */
		private void removeFromFavourites(int position) {
			FavouritedItem selectedItem = data.get(position);
			if (selectedItem.type.equals("typeSong")) {
				activity.onRemoveFavouritedSong(selectedItem.key);
			} else {
				activity.onRemoveFavouritedItem(selectedItem.title);
			}
			data.remove(position);
			notifyItemRemoved(position);
			notifyItemRangeChanged(position, data.size() - position);
		}
	}
	
	/**
	 * The header layout's root view is itself the TextView, so the whole view is cast to TextView.
	 */
	public static final class HeaderViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
		private TextView title;
		
		public HeaderViewHolder(View view) {
			super(view, null);
			// Fails with a ClassCastException if favourited_header_cell's root is not a TextView.
			title = (TextView) view;
		}
	}
	/**
	 * Contextual action bar for one long-pressed row. It shares the adapter's list, and it keeps
	 * the position passed in when the mode was started.
	 */
	public static final class FavouritesActionMode implements ActionMode.Callback {
		private ApplicationActivity activity;
		private BaseRecyclerAdapter.BaseViewHolder holder;
		private List<FavouritedItem> data;
		private int itemPosition;
		private FavouritesAdapter adapter;
		
		public FavouritesActionMode(ApplicationActivity activity, BaseRecyclerAdapter.BaseViewHolder holder, List<FavouritedItem> data, int itemPosition, FavouritesAdapter adapter) {
			this.activity = activity;
			this.holder = holder;
			this.data = data;
			this.itemPosition = itemPosition;
			this.adapter = adapter;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menudelete_favourites, menu);
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Finishing the mode after deleting makes the framework call onDestroyActionMode,
			// which hides the overlay.
			if (item.getItemId() == R.id.menuDelete) {
				removeFromFavourites();
				mode.finish();
				return true;
			}
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs whether the mode ends by delete or by cancel, so the overlay shown by
			// selectCell is hidden either way.
			holder.itemView.findViewById(R.id.deleteOverlay).setVisibility(View.GONE);
		}
		
		/**
		 * Same steps as the adapter's removeFromFavourites, applied to the stored position.
		 */
		private void removeFromFavourites() {
			FavouritedItem selectedItem = data.get(itemPosition);
			if (selectedItem.type.equals("typeSong")) {
				activity.onRemoveFavouritedSong(selectedItem.key);
			} else {
				activity.onRemoveFavouritedItem(selectedItem.title);
			}
			data.remove(itemPosition);
			adapter.notifyItemRemoved(itemPosition);
			adapter.notifyItemRangeChanged(itemPosition, data.size() - itemPosition);
		}
	}
	/**
	 * Views are looked up once per inflated cell and reused on every bind.
	 */
	public static final class FavouriteSongViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
		private ImageView image;
		private TextView  title;
		private TextView  artist;
		@SuppressWarnings("unused")
		private FrameLayout deleteOverlay;
		
		private ImageView more;
		
		public FavouriteSongViewHolder(View view) {
			super(view, null);
			image = (ImageView) view.findViewById(R.id.image);
			title = (TextView)  view.findViewById(R.id.title);
			artist = (TextView) view.findViewById(R.id.artist);
			deleteOverlay = (FrameLayout) view.findViewById(R.id.deleteOverlay);
			more = (ImageView) view.findViewById(R.id.moreOptions);
		}
	}
	/**
	 * Articles and contests share this holder. Only articles fill publishTime.
	 */
	public static final class FavouriteNewsContestViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
		private ImageView image;
		private TextView  title;
		private TextView  publishTime;
		
		public FavouriteNewsContestViewHolder(View view) {
			super(view, null);
			image = (ImageView) view.findViewById(R.id.image);
			title = (TextView)  view.findViewById(R.id.title);
			publishTime = (TextView) view.findViewById(R.id.publishTime);
		}
	}
	/**
	 * The play icon bitmap is built once per holder, not on each bind.
	 */
	public static final class FavouriteVideoViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
		private ImageView image;
		private TextView  title;
		private TextView  durationAndPublishTime;
		private ImageView playIcon;
		
		public FavouriteVideoViewHolder(View view) {
			super(view, null);
			this.image = (ImageView) view.findViewById(R.id.videoThumbnail);
			this.title = (TextView) view.findViewById(R.id.videoTitle);
			this.durationAndPublishTime = (TextView) view.findViewById(R.id.timeStamp);
			this.playIcon = (ImageView) view.findViewById(R.id.playIcon);
			
			// Draw the play icon over a circle filled with the station's accent colour
			Bitmap mBitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.icon_play_thumbnails);
			// A blank ARGB canvas of the icon's size, so the circle and the icon line up pixel for
			// pixel.
			Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The stored colour has no '#', so one is prefixed. Color.parseColor throws
			// IllegalArgumentException for text it cannot parse. The context must be an
			// ApplicationActivity.
			int resolvedAccent = Color.parseColor("#" + ((ApplicationActivity) view.getContext()).homeStation.mobileAccentColour);
			Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			paint.setColor(resolvedAccent);
			// Integer halves set the centre and radius. For a 48×48 icon the circle is centred at
			// (24,24) with radius 24. The icon is then drawn on top at its own size, because the
			// source and destination rects are equal.
			canvas.drawCircle(mBitmap.getWidth()/2, mBitmap.getHeight()/2, mBitmap.getHeight()/2, paint);
			canvas.drawBitmap(mBitmap, rect, rect, paint);
			
			playIcon.setImageBitmap(bitmap);
		}
	}
}
