/*
 * Loads six piano samples into a SoundPool once and plays them by index at the current music
 * stream volume. getInstance keeps one lazily built manager. playSound turns an index into the
 * pool's sample id and honours the static mute flag. clear releases the pool, so the next
 * getInstance builds and loads everything again.
 */
package net.telroza.wifiautoonoff.other;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;

import net.telroza.wifiautoonoff.R;

public class SoundManager {

	/**
	 * Upper limit on streams the pool plays at the same time.
	 */
	public static final int maxSounds = 10;

	private static SoundManager mSoundManager;
	private AudioManager mAudioManager;
	private SoundPool mSoundPool;
	/**
	 * Maps the PIANO_ index constants to the sample ids returned by SoundPool.load; playSound
	 * reads them back.
	 */
	private SparseArray<Integer> mSoundPoolMap;
	public static int PIANO_0 = 0;
	public static int PIANO_1 = 1;
	public static int PIANO_2 = 2;
	public static int PIANO_3 = 3;
	public static int PIANO_4 = 4;
	public static int PIANO_5 = 5;
	/**
	 * Static mute switch read by playSound on every call; while true, nothing plays.
	 */
	public static boolean isSoundTurnedOff;

	/**
	 * Once an instance exists, the context passed on later calls is ignored.
	 */
	public static SoundManager getInstance(Context context) {
		if (mSoundManager == null) {
			mSoundManager = new SoundManager(context);
		}
		return mSoundManager;
	}

	public SoundManager(Context mContext) {
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		initSoundPool();
		// This releases and replaces the pool that initSoundPool just built, so every sound below
		// loads into this STREAM_MUSIC pool on all API levels.
		mSoundPool.release();
		mSoundPool = new SoundPool(maxSounds, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new SparseArray<Integer>();

		mSoundPoolMap.put(PIANO_0,
				mSoundPool.load(mContext, R.raw.piano0, 1));

		mSoundPoolMap.put(PIANO_1,
				mSoundPool.load(mContext, R.raw.piano1, 1));

		mSoundPoolMap.put(PIANO_2,
				mSoundPool.load(mContext, R.raw.piano2, 1));

		mSoundPoolMap.put(PIANO_3,
				mSoundPool.load(mContext, R.raw.piano3, 1));

		mSoundPoolMap.put(PIANO_4,
				mSoundPool.load(mContext, R.raw.piano4, 1));

		mSoundPoolMap.put(PIANO_5,
				mSoundPool.load(mContext, R.raw.piano5, 1));

		// The three start-up plays use the integer stream volume as both the left and right
		// volume. Their loop counts of 20, 2 and 0 mean 21, 3 and 1 playbacks in SoundPool terms.
		int currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mSoundPool
				.play(mSoundPoolMap.get(PIANO_0), currVolume, currVolume, 1, 20, 1f);
		mSoundPool
				.play(mSoundPoolMap.get(PIANO_1), currVolume, currVolume, 1, 2, 1f);
		mSoundPool
				.play(mSoundPoolMap.get(PIANO_2), currVolume, currVolume, 1, 0, 1f);

	} // Structure that makes the Pool

	@SuppressWarnings("deprecation")
	private void initSoundPool() {
		// From Lollipop on, the builder tags streams as game sonification; older versions use the
		// deprecated constructor on the music stream.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes audioAttrib = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setAudioAttributes(audioAttrib).setMaxStreams(maxSounds);

			mSoundPool = builder.build();
		} else {
			mSoundPool = new SoundPool(maxSounds, AudioManager.STREAM_MUSIC, 0);
		}
	}

	public void playSound(int index) {
		if (!isSoundTurnedOff) {
			int streamVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The stream volume is passed straight through as the left and right volume. An index
			// with no map entry makes get return null, and unboxing that throws.
			mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume,
					1, 0, 1f);
		}
	}

	/**
	 * Releases the pool and drops references. The next getInstance builds a new manager and
	 * reloads all six sounds.
	 */
	public static void clear() {
		if (mSoundManager != null) {
			// The fields are nulled as well, so the old instance holds no pool, audio service or
			// map after release.
			mSoundManager.mSoundPool.release();
			mSoundManager.mSoundPool = null;
			mSoundManager.mAudioManager = null;
			mSoundManager.mSoundPoolMap = null;
		}
		mSoundManager = null;
	}
}
