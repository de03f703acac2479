package com.prilano.radio.library.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Fragment class that shows the Record Message screen and gives a user the ability to record a 20
 * seconds audio
 */
public class RecordMessageFragment extends Fragment
{
	public final static String NAME = "RecordMessageFragment";
	public static final String AUDIO_FILE_URL_KEY = "audiofileurlkey";
	public static final String AUDIO_FILE_NAME = "audio_file_record_message";
	/**
	 * Duration of the audio. Should be 20 seconds
	 */
	private static final long DURATION = 20 * 1000;
	/**
	 * Reference to circle progress view class, which is CircleProgress. Used to display the
	 * progress of the recording
	 */
	private CircleProgress progress;
	/**
	 * Record background image resources to play an animation frames when recording is on going
	 */
	private int[] frames;
	/**
	 * Start time of the audio recording
	 */
	private long startTime;
	/**
	 * Reference to icon imageview which displays a play/pause/mic icon
	 */
	private ImageView icon;
	/**
	 * Media recorder used to record an audio
	 */
	private MediaRecorder recorder;
	/**
	 * Handler to execute the runnable every few milliseconds to produce an animation or update the
	 * timer
	 */
	private Handler handler;
	/**
	 * Index into record background id resources to play frames of animation
	 */
	private int currentFrame;
	/**
	 * Timer textview to display the recording elasped time
	 */
	private TextView timeTextView;
	/**
	 * Imageview used to play an animation frames when recording is on going
	 */
	private ImageView recordBackground;
	/**
	 * Audio playback layout. Contains progress bar, end time and current time textview
	 */
	private ConstraintLayout audioPlaybackLayout;
	/**
	 * Progress bar to display the playback progress
	 */
	private ProgressBar audioProgressBar;
	/**
	 * Path to audio file
	 */
	private String audioFilePath;
	/**
	 * Used to play a recorded audio
	 */
	private MediaPlayer player;
	/**
	 * Textview to show the audio playback end time
	 */
	private TextView audioPlaybackEndTimeTextView;
	/**
	 * Textview to update the audio playback when running
	 */
	private TextView currentTimeTextView;
	/**
	 * Current Audio duration
	 */
	private int audioDuration;
	/**
	 * Reference to ApplicationActivity class
	 */
	private ApplicationActivity activity;
	/**
	 * Root layout of the fragment
	 */
	private View rootLayout;
	/**
	 * Textview to display the status/progress of the operation
	 */
	private TextView statusTextView;
	/**
	 * Enum of all possible status when recording
	 */
	enum STATES
	{
		INITIAL, RECORDING, RECORDING_STOPPED, AUDIO_PLAYING, AUDIO_PAUSED
	}
	/**
	 * Variable to store current status of the recording
	 */
	private STATES curState;
	/**
	 * Variable used to signify if the handler which was used to run the audio playback is running
	 */
	private boolean isAudioPlaybackHandlerRunning;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.record_message_fragment, container, false);
		// Starts at 1 because refreshBackgroundImage increments before it reads, so the first
		// frame shown is frames[2]. The index then cycles 3, 4, 0, 1, 2.
		currentFrame = 1;
		frames = new int[5];
		frames[0] = R.drawable.meter1;
		frames[1] = R.drawable.meter2;
		frames[2] = R.drawable.meter3;
		frames[3] = R.drawable.meter4;
		frames[4] = R.drawable.meter5;
		curState = STATES.INITIAL;
		activity = (ApplicationActivity) getActivity();
		// The handler is bound to the main looper, so the timer and playback runnables can touch
		// views directly.
		handler = new Handler(Looper.getMainLooper());
		rootLayout = view.findViewById(R.id.root_layout);
		progress = view.findViewById(R.id.circle_progress);
		icon = view.findViewById(R.id.center_icon);
		timeTextView = view.findViewById(R.id.time_textview);
		statusTextView = view.findViewById(R.id.status_textview);
		recordBackground = view.findViewById(R.id.record_background);
		audioPlaybackLayout = view.findViewById(R.id.audio_playback_root_layout);
		audioProgressBar = view.findViewById(R.id.audio_player_progressbar);
		audioPlaybackEndTimeTextView = view.findViewById(R.id.end_time_textview);
		currentTimeTextView = view.findViewById(R.id.current_time_textview);
		view.findViewById(R.id.tool_bar_back_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Leaving through the back button discards the recording by deleting its file
				// after the fragment is popped.
				activity.getSupportFragmentManager().popBackStackImmediate();
				if (audioFilePath != null)
				{
					File file = new File(audioFilePath);
					if (file.exists())
					{
						file.delete();
					}
				}
			}
		});
		view.findViewById(R.id.tool_bar_next_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Next is only allowed once a finished recording exists. That covers stopped,
				// playing and paused states; INITIAL and RECORDING show a toast instead.
				if (curState == STATES.AUDIO_PAUSED || curState == STATES.AUDIO_PLAYING ||
						curState == STATES.RECORDING_STOPPED)
				{
					activity.inflateSubmitRecordingFragment(audioFilePath);
				} else
				{
					Toast.makeText(activity, getString(R.string.record_not_started_error_message),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		statusTextView.setText(getString(R.string.init_state_status));
		// A saved path takes priority over the arguments. If its file is gone, setUpRecorder
		// replaces audioFilePath with the fixed recording file.
		if (savedInstanceState != null)
		{
			audioFilePath = savedInstanceState.getString(AUDIO_FILE_URL_KEY);
			if (new File(audioFilePath).exists())
			{
				setUpForPlayingRecording();
			}
			else
			{
				setUpRecorder();
			}
		}
		else
		{
			// A path passed in the arguments is only used when the file exists. Otherwise the
			// screen starts ready to record.
			if (getArguments().getString(AUDIO_FILE_URL_KEY, null) != null)
			{
				if (new File(getArguments().getString(AUDIO_FILE_URL_KEY)).exists())
				{
					audioFilePath = getArguments().getString(AUDIO_FILE_URL_KEY);
					setUpForPlayingRecording();
				}
				else
				{
					setUpRecorder();
				}
			}
			else
			{
				setUpRecorder();
			}
		}
		// The drawable is mutated so the blue filter only tints this progress bar, not others
		// sharing the same drawable state.
		Drawable progressDrawable = audioProgressBar.getProgressDrawable().mutate();
		progressDrawable.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
		audioProgressBar.setProgressDrawable(progressDrawable);
		final Runnable checkTime = new Runnable()
		{
			@Override
			public void run()
			{
				// Once the fragment is detached, the loop stops reposting itself.
				if (isAdded())
				{
					long time = System.currentTimeMillis() - startTime;
					String timeString = convertMilliSecondsToTime(time);
					updateTimeTextView(timeString);
					// Integer division, so this is true from 20000 ms of elapsed time onward. For
					// example, 19999 / 20000 is 0 and recording continues.
					if (time / DURATION >= 1)
					{
						stopRecording();
						progress.onProgressChanged(1.0);
						handler.removeCallbacks(this);
					}
					else
					{
						// The fraction of the 20 second limit. For example, 5000 ms gives 0.25.
						progress.onProgressChanged(time / (double) DURATION);
						// The timer and meter animation are refreshed every 30 ms.
						handler.postDelayed(this, 30);
						refreshBackgroundImage();
					}
				}
				else
				{
					handler.removeCallbacks(this);
				}
			}
		};
		final Runnable updateAudioProgressBar = new Runnable()
		{
			@Override
			public void run()
			{
				if (player != null && isAdded())
				{
					if (player.isPlaying())
					{
						// Playback position as a percentage of the length. For example, 5000 of
						// 20000 ms gives 25.
						int percent = (int) (((double) player.getCurrentPosition() / audioDuration) *
								100.0);
						audioProgressBar.setProgress(percent);
						handler.postDelayed(this, 30);
						// Tells the AUDIO_PAUSED click handler that a loop is already posted, so
						// it does not start a second one.
						isAudioPlaybackHandlerRunning = true;
						currentTimeTextView.setText(
								convertMilliSecondsToTime(player.getCurrentPosition()));
					}
					else
					{
						// Reached when playback ends or is paused from the icon. Either way the
						// bar is filled and the state becomes AUDIO_PAUSED.
						currentTimeTextView.setText(timeTextView.getText());
						isAudioPlaybackHandlerRunning = false;
						audioProgressBar.setProgress(100);
						showPlayIcon();
						statusTextView.setText(getString(R.string.recording_paused_state_status));
						curState = STATES.AUDIO_PAUSED;
					}
				}
				else
				{
					handler.removeCallbacks(this);
				}
			}
		};
		// The icon's position and size are only known after layout. The listener removes itself,
		// so it runs once per layout pass.
		rootLayout.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout()
					{
						rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						progress.init(icon.getX(), icon.getY(), icon.getWidth(), icon.getHeight());
						// The playback layout is placed directly below the icon.
						audioPlaybackLayout.setY(icon.getY() + icon.getHeight());
					}
				});
		icon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// States move INITIAL to RECORDING to RECORDING_STOPPED to AUDIO_PLAYING. After
				// that they alternate between AUDIO_PLAYING and AUDIO_PAUSED.
				switch (curState)
				{
					case INITIAL:
						showPauseIcon();
						curState = STATES.RECORDING;
						try
						{
							startRecording();
							// The start time is taken after the recorder starts, so elapsed time
							// counts actual recording.
							startTime = System.currentTimeMillis();
							handler.post(checkTime);
						}
						catch (IOException exception)
						{
							// Nothing records: stopping finds no recording and readies the recorder
							// again.
							stopRecording();
							break;
						}
						statusTextView.setText(getString(R.string.recording_state_status));
						break;
					case RECORDING:
						stopRecording();
						handler.removeCallbacks(checkTime);
						break;
					case AUDIO_PAUSED:
						showPauseIcon();
						curState = STATES.AUDIO_PLAYING;
						// Playing from the paused state always restarts at the beginning, not at
						// the pause point.
						player.seekTo(0);
						player.start();
						audioProgressBar.setProgress(0);
						if (!isAudioPlaybackHandlerRunning)
						{
							handler.post(updateAudioProgressBar);
						}
						statusTextView.setText(
								getString(R.string.recording_playing_state_status));
						break;
					case RECORDING_STOPPED:
						showPauseIcon();
						// The player used here was created in stopRecording.
						handler.post(updateAudioProgressBar);
						audioPlaybackEndTimeTextView.setText(timeTextView.getText());
						player.start();
						curState = STATES.AUDIO_PLAYING;
						statusTextView.setText(
								getString(R.string.recording_playing_state_status));
						showPlayAudioBubble();
						break;
					case AUDIO_PLAYING:
						showPlayIcon();
						statusTextView.setText(getString(R.string.recording_paused_state_status));
						curState = STATES.AUDIO_PAUSED;
						player.pause();
						break;
				}
			}
		});
		// The fallback colour is used when no home station is set. The station colour is stored
		// without a leading '#'.
		if (activity.homeStation == null)
		{
			rootLayout.setBackgroundColor(Color.parseColor("#9D3594"));
		}
		else
		{
			rootLayout.setBackgroundColor(
					Color.parseColor("#" + activity.homeStation.mobileBackgroundColour));
		}
		isAudioPlaybackHandlerRunning = false;
		return view;
	}

	/**
	 * Converts a time in milliseconds to more readable formatted time
	 *
	 * @param milliseconds
	 * 		Time in milliseconds
	 *
	 * @return Human readable formatter time
	 */
	private String convertMilliSecondsToTime(long milliseconds)
	{
		// Formats as mm:ss. For example, 83000 ms gives "01:23".
		return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
				TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
						TimeUnit.MINUTES
								.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
	}

	/**
	 * Set up when playing a recording
	 */
	private void setUpForPlayingRecording()
	{
		showPlayAudioBubble();
		showPlayIcon();
		curState = STATES.AUDIO_PAUSED;
		player = MediaPlayer.create(activity, Uri.parse(audioFilePath));
		audioDuration = player.getDuration();
		// The circle is filled in proportion to the 20 second limit. For example, a 10000 ms
		// recording gives 0.5.
		progress.onProgressChanged((double) player.getDuration() / DURATION);
		statusTextView.setText(getString(R.string.recording_paused_state_status));
		timeTextView.setText(convertMilliSecondsToTime(player.getDuration()));
		audioPlaybackEndTimeTextView.setText(timeTextView.getText());
	}

	/**
	 * Set up media recorder before recording
	 */
	private void setUpRecorder()
	{
		// Only configures the recorder; prepare and start happen in startRecording. Every
		// recording goes to the same file name, so a new one overwrites the last.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		File dir = activity.getFilesDir();
		File file = new File(dir, AUDIO_FILE_NAME + ".3gp");
		audioFilePath = file.getAbsolutePath();
		recorder.setOutputFile(audioFilePath);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rotation moves the icon, so the circle and playback layout are repositioned after the
		// next layout.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout()
					{
						rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						progress.init(icon.getX(), icon.getY(),
								icon.getWidth(), icon.getHeight());
						audioPlaybackLayout.setY(icon.getY() + icon.getHeight());
					}
				});
	}

	/**
	 * Stops the media recorder
	 */
	private void stopRecording()
	{
		showPlayIcon();
		// The recorder is null when recording never started, so stop is skipped.
		if (recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch (RuntimeException exception)
			{
				// No audio was captured (stopped right after the start, or never started), so the
				// file holds no recording.
				new File(audioFilePath).delete();
			}
			recorder.release();
			recorder = null;
		}
		// The player is opened on the finished file so the next icon click can play it at once.
		player = MediaPlayer.create(activity, Uri.parse(audioFilePath));
		if (player == null)
		{
			// Nothing was recorded: the screen is ready to record again.
			setUpRecorder();
			showMicIcon();
			statusTextView.setText(getString(R.string.init_state_status));
			curState = STATES.INITIAL;
			return;
		}
		audioDuration = player.getDuration();
		currentTimeTextView.setText(convertMilliSecondsToTime(player.getDuration()));
		statusTextView.setText(getString(R.string.recording_stopped_state_status));
		curState = STATES.RECORDING_STOPPED;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Saving the path lets recreation go straight to playback of the existing file.
		savedInstanceState.putString(AUDIO_FILE_URL_KEY, audioFilePath);
	}

	/**
	 * Show the audio playback layout contaning progress bar, end time and current time textview
	 */
	private void showPlayAudioBubble()
	{
		audioPlaybackLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide the audio playback layout
	 */
	private void hidePlayAudioBubble()
	{
		audioPlaybackLayout.setVisibility(View.GONE);
	}

	/**
	 * Gets audio path url if one exists
	 *
	 * @return Bundle containing audiofile url key and the associated audio file path
	 */
	public Bundle getData()
	{
		Bundle bundle = new Bundle();
		bundle.putString(AUDIO_FILE_URL_KEY, audioFilePath);
		return bundle;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Removes both the recording timer and the playback progress loop.
		handler.removeCallbacksAndMessages(null);
		if (player != null)
		{
			//Playback progress updates were removed from the handler above
			isAudioPlaybackHandlerRunning = false;
			// Any playback is reset to paused and the player is released. onResume recreates it.
			curState = STATES.AUDIO_PAUSED;
			showPlayIcon();
			statusTextView.setText(getString(R.string.recording_paused_state_status));
			player.release();
			player = null;
		}
		else if (curState == STATES.RECORDING)
		{
			// A recording in progress is finished when the fragment stops. This also leaves a
			// player behind for onResume once audio was captured.
			stopRecording();
		}
		if (recorder != null)
		{
			recorder.release();
			recorder = null;
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		releaseResources();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		releaseResources();
	}

	/**
	 * Show a play icon
	 */
	private void showPlayIcon()
	{
		icon.setImageResource(R.drawable.play_button_icon);
	}

	/**
	 * Show a pause icon
	 */
	private void showPauseIcon()
	{
		icon.setImageResource(R.drawable.pause_button_icon);
	}

	/**
	 * Show a mic icon
	 */
	private void showMicIcon()
	{
		icon.setImageResource(R.drawable.mic_button_icon);
	}

	/**
	 * Release all media resources
	 */
	private void releaseResources()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		if (recorder != null)
		{
			recorder.release();
			recorder = null;
		}

	}

	/**
	 * Starts the recording
	 */
	private void startRecording() throws IOException
	{
		// Does nothing unless setUpRecorder has run.
		if (recorder != null && audioFilePath != null)
		{
			recorder.prepare();
			recorder.start();
		}
	}

	/**
	 * Refreshes the background of the imageview to play an animation frames
	 */
	private void refreshBackgroundImage()
	{
		// Wraps the index within the five frames.
		currentFrame = (currentFrame + 1) % 5;
		recordBackground.setImageResource(frames[currentFrame]);
	}

	/**
	 * Updates the timer textview
	 *
	 * @param timeString
	 * 		Duration of the recording elapsed time
	 */
	private void updateTimeTextView(String timeString)
	{
		timeTextView.setText(timeString);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (curState == STATES.AUDIO_PLAYING || curState == STATES.AUDIO_PAUSED ||
				curState == STATES.RECORDING_STOPPED)
		{
			// Recreates the player released in onStop, once a recording exists.
			if (player == null && audioFilePath != null)
			{
				player = MediaPlayer.create(activity, Uri.parse(audioFilePath));
			}
		}
		else if (curState == STATES.INITIAL && recorder == null)
		{
			// Recreates the recorder released in onStop before anything was recorded.
			setUpRecorder();
		}
	}

	/**
	 * Creates a new instance of Record Message fragment
	 *
	 * @param data
	 * 		Request data
	 *
	 * @return Record Message Fragment
	 */
	public static Fragment newInstance(Bundle data)
	{
		Fragment fragment = new RecordMessageFragment();
		// The arguments may carry AUDIO_FILE_URL_KEY to reopen an earlier recording.
		fragment.setArguments(data);
		return fragment;
	}
}
