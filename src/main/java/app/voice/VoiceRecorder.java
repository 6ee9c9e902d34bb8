/*
 * Shows a dialog in which the user records, replays, deletes and saves a voice clip of at most 30
 * seconds. open sets the starting state and wires the buttons. A single action button steps
 * through the four modes held in mMode, so the same tap starts recording, stops it, plays back or
 * stops playback. A 10 ms RxJava interval drives the time label and progress bar for whichever of
 * recording or playback is running. When a temp recording file is set, saveVoice uploads its bytes
 * and then calls setProfileVoice; without one, it either just closes or calls setProfileVoice
 * alone, depending on mVID and bChanged.
 */
package app.voice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.network.ImageUploader;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util.LayoutUtils;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.application.FileUtil;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Timed;

import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Response;

public class VoiceRecorder
{
	/**
	 * STOP_PLAY means a voice is ready and idle, so the action button plays it. STOP_RECORD means
	 * there is nothing to play, so the button starts recording.
	 */
	private final int STOP_PLAY = 0;
	private final int STOP_RECORD = 1;
	private final int RECORDING = 2;
	private final int PLAYING = 3;

	Context mContext;
	DecimalFormat mDF;
	String mVID;
	/**
	 * Key sent to PUT_PROFILE_VOICE and setProfileVoice; saveVoice overwrites it before its
	 * no-upload server call.
	 */
	String mTempKey;
	/**
	 * mURL addresses the existing voice and is empty when there is none. mStartTime is the label
	 * shown when recording or playback begins.
	 */
	String mURL, mStartTime;

	private String mTempSoundFilePath;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	private TextView mTvRunTime, mTvDesc;
	private ImageView mBtnAction, mBtnDelete;
	View mLayoutAction;
	/**
	 * Elapsed recording time in ms, advanced by exactly 10 per timer tick rather than read from a
	 * clock.
	 */
	private int mCurRecTimeMs;
	int mMode;
	/**
	 * Set when a recording starts or delete is pressed. With no temp file, saveVoice contacts the
	 * server only if this is true and mVID is set.
	 */
	boolean bChanged;
	private boolean mEditVoice;
	private ProgressBar mProgressBar;
	Disposable timer;
	private Thread mThread;
	private AtomicBoolean mThreadRunning;

	/**
	 * The context must be an Activity, because it is cast to one to route the volume keys to the
	 * music stream.
	 */
	public VoiceRecorder(Context context)
	{
		mContext = context;
		((Activity)mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public void open(String vid, String tempKey, final OnOkListener listener)
	{
		mTempKey = tempKey;
		bChanged = false;

		// Discards any temp recording from an earlier session so it cannot be uploaded by this
		// one.
		deleteTempFile();

		// Only a non-empty vid other than the fixed sentinel is kept. Otherwise mVID and mURL stay
		// empty and the dialog starts in STOP_RECORD.
		if (StringUtils.isNotEmpty(vid) && !vid.equals("000000000000000000000000"))
			mVID = vid;
		else
			mVID = "";

		mURL = (StringUtils.isEmpty(mVID) ? "" : ImageUploader.StorageUrls.FS_PROFILE_VOICE + vid + "?alt=media");
		mStartTime = "30:00";

		DialogHelper.DialogListener dl = new DialogHelper.DialogListener()
		{
			@Override
			@SuppressLint("StringFormatInvalid")
			public void onCreatedView(final Dialog dialog, String tag)
			{
				LinearLayout lblBack = (LinearLayout)dialog.findViewById(R.id.layout_root);
				FrameLayout layoutContent = (FrameLayout)dialog.findViewById(R.id.layout_contents);
				LayoutInflater lInflater = LayoutInflater.from(mContext);
				View lblMain = lInflater.inflate(R.layout.layout_dialog_voice, null);
				layoutContent.addView(lblMain);

				Button ok = (Button)lblBack.findViewById(R.id.btn_ok);
				Button cancel = (Button)lblBack.findViewById(R.id.btn_cancel);

				ok.setText(R.string.save);

				mTvRunTime = (TextView)lblBack.findViewById(R.id.tv_runtime);
				mTvDesc = (TextView)lblBack.findViewById(R.id.tv_desc);
				mBtnAction = (ImageView)lblBack.findViewById(R.id.btn_action);
				mBtnDelete = (ImageView)lblBack.findViewById(R.id.btn_delete);
				mLayoutAction = lblBack.findViewById(R.id.layout_action);
				mProgressBar = (ProgressBar)lblBack.findViewById(R.id.progressBar);
				// A max of 30000 matches the 30 s recording limit, so progress is measured in ms.
				mProgressBar.setMax(30000);

				mLayoutAction.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onActionClick();
					}
				});
				mBtnDelete.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resetToRecord();
					}
				});

				// The 30 fills the seconds placeholder of the description text.
				mTvDesc.setText(String.format(mContext.getString(R.string.msg_sound_desc), 30));
				mMode = STOP_RECORD;
				((Activity)mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);

				// The pattern pads to four digits and groups every two, so 2950 formats as "29,50"
				// and 5 as "00,05". Callers swap the comma for a colon to show seconds:hundredths.
				mDF = new DecimalFormat("00,00");
				mTvRunTime.setText(mStartTime);

				// With an existing voice, stopPlayback puts the dialog in STOP_PLAY, so the first
				// tap streams the voice from mURL and delete is offered.
				if (StringUtils.isNotEmpty(mVID))
				{
					mTvRunTime.setText("");
					mBtnDelete.setVisibility(View.VISIBLE);
					stopPlayback();
				}
				else
					mBtnDelete.setVisibility(View.GONE);

				ok.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						saveVoice(dialog, listener);
					}
				});
				cancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Closing is refused while playing or recording; only an idle dialog
						// discards the temp file and closes.
						if (mMode == PLAYING)
							ToastHelper.show(mContext, mContext.getString(R.string.error_pagesetting_close_1));
						else if (mMode == RECORDING)
							ToastHelper.show(mContext, mContext.getString(R.string.error_pagesetting_close_2));
						else
						{
							deleteTempFile();
							dialog.cancel();
						}
					}
				});
			}

			@Override
			public void onDestroyedView(Dialog dialog, String tag)
			{
				// Tears down the timer, any active recorder and the player when the dialog view
				// goes away, so none keep running afterwards.
				stopTimer();
				resetRecordState();
				releasePlayer();
			}
		};
		DialogHelper.showDialog(mContext, R.layout.dialog_base, "PAGE_SOUND_SETTING", dl);
	}

	public interface OnOkListener
	{
		void OnOK();
	}

	/**
	 * Any RuntimeException from stop or release is swallowed, and mPlayer is nulled either way so
	 * the next playback builds a fresh player.
	 */
	private void releasePlayer()
	{
		if (mPlayer != null)
		{
			try
			{
				mPlayer.stop();
				mPlayer.release();
			}
			catch (RuntimeException e)
			{
			}
		}
		mPlayer = null;
	}

	/**
	 * Ends recording or any timer-driven state and leaves STOP_PLAY with delete showing, so the
	 * next tap plays what was recorded. MediaRecorder.stop throws when no data was captured yet;
	 * that is ignored, and the recorder is still released in finally.
	 */
	@SuppressLint("StringFormatInvalid")
	private void resetRecordState()
	{
		mProgressBar.setProgress(0);
		mMode = STOP_PLAY;
		stopTimer();
		mBtnAction.setImageResource(R.drawable.btn_record_play);
		String rsma = String.format(mContext.getString(R.string.msg_sound_desc), 30);
		mTvDesc.setText(rsma);

		if (mRecorder != null)
			try
			{
				mRecorder.stop();
			}
			catch (Exception e)
			{
			}
			finally
			{
				mRecorder.release();
				mRecorder = null;
				mCurRecTimeMs = 0;
			}
		mTvRunTime.setText("");
		mTvRunTime.setTextColor(LayoutUtils.getColor(mContext, R.color.defaultTextColorGrey));
		mBtnDelete.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(0);
	}

	/**
	 * Save is refused while playing or recording. A temp file path means a new recording: its
	 * bytes are uploaded under mTempKey, then setProfileVoice links mTempKey to mVID.
	 */
	private void saveVoice(final Dialog dlg, final OnOkListener listener)
	{
		if (mMode == PLAYING)
			ToastHelper.show(mContext, mContext.getString(R.string.error_pagesetting_close_1));
		else if (mMode == RECORDING)
			ToastHelper.show(mContext, mContext.getString(R.string.error_pagesetting_close_2));
		else if (StringUtils.isNotEmpty(mTempSoundFilePath))
		{
			LoadingDialog.show(mContext, true, 0);
			File f = new File(mTempSoundFilePath);
			// The whole clip is read into memory. At 96 kbps, 30 s is about 360,000 bytes, so the
			// int cast easily holds the length.
			int size = (int)f.length();
			byte[] data = new byte[size];
			try
			{
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
				buf.read(data, 0, data.length);
				buf.close();

				// upload the recording first, then register it with the profile
				new ImageUploader(mContext).PUT_PROFILE_VOICE(mTempKey, data, new BaseResponseCallback()
				{
					@Override
					public void onResponse(boolean success, String url, String path)
					{
						// Results are handled through runOnUiThread because they touch dialogs and
						// toasts. setProfileVoice is called only after a successful upload.
						if (success)
							((Activity)mContext).runOnUiThread(() -> {

								ServiceFactory
										.call()
										.setProfileVoice(Keys.getAKey(mContext), mVID, mTempKey)
										.enqueue(new ResponseCallback<ResponseBody>()
										{
											@Override
											public void onResponse(boolean success, Call call, Response response, String errorMsg)
											{
												super.onResponse(success, call, response, errorMsg);
												LoadingDialog.show(mContext, false);

												// The listener fires and the dialog closes only when
												// the server accepts the change; on failure the
												// dialog stays open so the user can retry.
												if (success)
												{
													listener.OnOK();
													dlg.cancel();
												}
												else
													ToastHelper.show(mContext, mContext.getString(R.string.error_save_failed));
											}
										});
								LoadingDialog.show(mContext, false);
							});
						else
							((Activity)mContext).runOnUiThread(() -> {
								LoadingDialog.show(mContext, false);
								dlg.cancel();
								ToastHelper.show(mContext, mContext.getString(R.string.error_save_failed));
							});
					}
				});
			}
			catch (Exception e)
			{
				LoadingDialog.show(mContext, false);
				ToastHelper.show(mContext, mContext.getString(R.string.error_save_failed));
				dlg.cancel();
			}
		}
		else
		{
			// With no new recording there is nothing to send if no voice existed or nothing
			// changed, so the dialog just closes.
			if (StringUtils.isEmpty(mVID) || !bChanged)
				dlg.cancel();
			else
			{
				// an all-zero key clears the profile voice
				mTempKey = "000000000000000000000000";
				LoadingDialog.show(mContext, true, 0);

				ServiceFactory
						.call()
						.setProfileVoice(Keys.getAKey(mContext), mVID, mTempKey)
						.enqueue(new ResponseCallback<ResponseBody>()
						{
							@Override
							public void onResponse(boolean success, Call call, Response response, String errorMsg)
							{
								super.onResponse(success, call, response, errorMsg);
								LoadingDialog.show(mContext, false);

								if (success)
								{
									listener.OnOK();
									dlg.cancel();
								}
								else
								{
									ToastHelper.show(mContext, mContext.getString(R.string.error_save_failed));
								}
							}
						});
			}
		}
	}

	/**
	 * Starts a fresh recording. On success it sets RECORDING, starts the recording timer and marks
	 * the voice as changed.
	 */
	private void startRecording()
	{
		stopTimer();

		mBtnAction.setImageResource(R.drawable.btn_record_pause);
		mBtnDelete.setVisibility(View.GONE);
		mProgressBar.setProgress(0);

		// A leftover recorder is stopped and released first. resetRecordState also sets STOP_PLAY,
		// which is replaced below once the new recorder starts.
		if (mRecorder != null)
		{
			resetRecordState();
		}

		deleteTempFile();

		// The file name is fixed, so each recording replaces the previous one; it lies inside the sound folder.
		mTempSoundFilePath = new File(FileUtil.getSoundPath(mContext), "soundtemp.mp4").getPath();

		mCurRecTimeMs = 0;

		mProgressBar.setMax(30000);

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setAudioSamplingRate(44100);
		mRecorder.setAudioEncodingBitRate(96000);
		// MediaRecorder requires the output format after the audio source and before the encoder
		// and output file.
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOutputFile(mTempSoundFilePath);
		// At 30000 ms the recorder stops itself, matching both the progress max and
		// updateRecordTime's cutoff.
		mRecorder.setMaxDuration(30000);
		mTvRunTime.setText(mStartTime);
		mTvRunTime.setTextColor(LayoutUtils.getColor(mContext, R.color.mainPurple));

		try
		{
			mRecorder.prepare();
			mRecorder.start();
		}
		catch (RuntimeException e1)
		{
			e1.printStackTrace();
			// Whether prepare or start fails, onRecordStartFailed restores STOP_RECORD and removes
			// the partial file.
			onRecordStartFailed();
			return;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			onRecordStartFailed();
			return;
		}

		mMode = RECORDING;
		startTimer(RECORDING);

		// Set only after a successful start, so a failed attempt never counts as a change.
		bChanged = true;
	}

	/**
	 * Returns the dialog to ready-to-record with no recorder and no temp file.
	 */
	private void onRecordStartFailed()
	{
		mRecorder.release();
		mRecorder = null;
		deleteTempFile();
		mMode = STOP_RECORD;
		mBtnAction.setImageResource(R.drawable.btn_record);
		mTvRunTime.setTextColor(LayoutUtils.getColor(mContext, R.color.defaultTextColorGrey));
	}

	/**
	 * Replaces any running timer. Each subscription keeps the mode passed here, so it keeps
	 * updating only recording or only playback even after mMode changes.
	 */
	private void startTimer(int mode)
	{
		mThreadRunning = new AtomicBoolean();
		mThreadRunning.set(true);

		if (timer != null)
		{
			timer.dispose();
			timer = null;
		}
		// ticks every 10 ms on the main thread
		timer = Observable
				.interval(10, TimeUnit.MILLISECONDS)
				.timeInterval()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(current -> onTimerTick(mode, current));
	}

	/**
	 * Leaves STOP_PLAY so the next tap replays. It also runs at open for an existing voice and
	 * when playback completes.
	 */
	private void stopPlayback()
	{
		stopTimer();
		releasePlayer();
		mBtnAction.setImageResource(R.drawable.btn_record_play);

		mCurRecTimeMs = 0;
		mProgressBar.setProgress(0);

		mBtnDelete.setVisibility(View.VISIBLE);

		mMode = STOP_PLAY;
	}

	private void stopTimer()
	{
		if (timer != null)
		{
			timer.dispose();
			timer = null;
		}
	}

	/**
	 * Example: at position 12340 ms, 12340 / 10 = 1234, shown as "12:34". The progress bar takes
	 * raw ms against a max equal to the clip duration.
	 */
	private synchronized void updatePlaybackTime()
	{
		if (mPlayer == null)
			return;

		if (!mPlayer.isPlaying())
			return;

		// position in hundredths of a second
		int sec = mPlayer.getCurrentPosition() / 10;
		mTvRunTime.setText(mDF.format(sec).replace(",", ":"));
		mProgressBar.setProgress(mPlayer.getCurrentPosition());
	}

	/**
	 * The label counts down. At 500 ms, sec = 3000 - 50 = 2950, shown as "29:50". Past 30000 ms,
	 * or once mMode is no longer RECORDING, it calls resetRecordState, which also disposes this
	 * timer.
	 */
	private synchronized void updateRecordTime()
	{
		if (mCurRecTimeMs > 30000 || mMode != RECORDING)
		{
			mTvRunTime.setText("30:00");
			mProgressBar.setProgress(30000);
			resetRecordState();
			mMode = STOP_PLAY;

			return;
		}

		// remaining time in hundredths of a second
		int sec = 3000 - mCurRecTimeMs / 10;
		mProgressBar.setProgress(mCurRecTimeMs);

		mTvRunTime.setText(mDF.format(sec).replace(",", ":"));
		mCurRecTimeMs += 10;
	}

	/**
	 * Plays the temp recording if a path is set, otherwise streams the existing voice from mURL.
	 */
	private void startPlayback()
	{
		stopTimer();
		releasePlayer();
		mBtnAction.setImageResource(R.drawable.btn_record_pause);
		mBtnDelete.setVisibility(View.GONE);

		mPlayer = new MediaPlayer();
		mPlayer.reset();

		mMode = PLAYING;

		try
		{
			if (StringUtils.isNotEmpty(mTempSoundFilePath))
			{
				File f = new File(mTempSoundFilePath);
				if (f.exists() == false)
				{
					ToastHelper.show(mContext, mContext.getString(R.string.error_play_sound_failed));
					releasePlayer();
					return;
				}
				FileInputStream fis = new FileInputStream(f);
				FileDescriptor fd = fis.getFD();
				// prepare runs synchronously on the descriptor, so the stream is closed only after
				// it returns.
				mPlayer.setDataSource(fd);
				mPlayer.prepare();
				fis.close();
			}
			else
			{
				mPlayer.setDataSource(mURL);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.prepare();
			}

			// The progress max becomes the clip length in ms, so updatePlaybackTime can pass
			// positions straight through.
			mProgressBar.setMax(mPlayer.getDuration());
			mTvRunTime.setText(mStartTime);
			mTvRunTime.setTextColor(LayoutUtils.getColor(mContext, R.color.mainPurple));
			mProgressBar.setProgress(0);
			mPlayer.setOnCompletionListener(mediaPlayer -> onPlaybackCompleted(mediaPlayer));
			mPlayer.setOnPreparedListener(mediaPlayer -> onPlayerPrepared(mediaPlayer));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * RECORDING goes to resetRecordState, which leaves STOP_PLAY, so a finished recording can be
	 * played at once.
	 */
	private void onActionClick()
	{
		switch (mMode)
		{
			case STOP_RECORD:
				startRecording();
				break;

			case RECORDING:
				resetRecordState();
				break;

			case PLAYING:
				stopPlayback();
				break;

			case STOP_PLAY:
				startPlayback();
		}
	}

	/**
	 * Discards the current recording and returns to STOP_RECORD. bChanged makes saveVoice call the
	 * server even without a new recording.
	 */
	private void resetToRecord()
	{
		stopTimer();

		mBtnAction.setImageResource(R.drawable.btn_record);
		mBtnDelete.setVisibility(View.GONE);
		mTvDesc.setVisibility(View.VISIBLE);

		mMode = STOP_RECORD;

		if (mRecorder != null)
			try
			{
				mRecorder.stop();
			}
			catch (Exception e)
			{
			}
			finally
			{
				mRecorder.release();
				mRecorder = null;
				mCurRecTimeMs = 0;
			}
		deleteTempFile();

		bChanged = true;
	}

	/**
	 * The path is always blanked, so saveVoice and startPlayback treat the dialog as having no
	 * local recording.
	 */
	private void deleteTempFile()
	{
		if (StringUtils.isNotEmpty(mTempSoundFilePath))
		{
			File f = new File(mTempSoundFilePath);
			if (f.exists())
				f.delete();
		}
		mTempSoundFilePath = "";
	}

	private void onPlaybackCompleted(MediaPlayer mp)
	{
		stopPlayback();
	}

	/**
	 * Starts the player together with a PLAYING timer so the label and progress follow the
	 * position.
	 */
	private void onPlayerPrepared(MediaPlayer mp)
	{
		mPlayer.start();

		startTimer(PLAYING);
	}

	/**
	 * Runs on the main thread every 10 ms. The Timed value is not read, so elapsed time comes from
	 * counting ticks.
	 */
	private void onTimerTick(int mode, Timed<Long> current) throws Exception
	{
		// Any mode other than RECORDING updates the playback position.
		if (mode == RECORDING)
			updateRecordTime();
		else
			updatePlaybackTime();
	}
}
