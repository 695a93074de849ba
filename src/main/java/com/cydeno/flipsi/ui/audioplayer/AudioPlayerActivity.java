/*
 * Streams a list of Audio items received in the starting Intent through one MediaPlayer, beginning
 * at the requested position. playAt resets the player, sets the track URL and prepares
 * asynchronously. onPrepared then starts playback and a Handler-posted runnable that refreshes the
 * time labels and seek bar every 100 ms while playing. Buttons pause and resume, seek 5 s, step to
 * the next or previous track with wraparound, toggle repeat or shuffle (at most one is on), and
 * open a playlist screen whose result picks a track. onCompletion chooses what plays next, and
 * onDestroy stops updates and releases the player.
 */
package com.cydeno.flipsi.ui.audioplayer;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Audio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class AudioPlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton backwardButton;
    private ImageButton addAccButton;
    private ImageButton previousButton;
    private ImageButton playlistButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar loadingBar;

    /**
     * Created along with the activity on the main thread, so progressUpdater runs there and may
     * update views.
     */
    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private AudioFileList audioFileList;
    private PlayerTimeUtils timeUtils;
    /**
     * Seek steps in milliseconds, used by the forward and backward buttons.
     */
    private int forwardStep = 5000;
    private int rewindStep  = 5000;
    /**
     * Index into audios of the track last passed to playAt. playAt sets it itself, so the later
     * assignments repeat the same value.
     */
    private int currentIndex;
    private boolean shuffleEnabled = false;
    private boolean repeatEnabled = false;

    private ArrayList<Audio> audios = new ArrayList<Audio>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        setContentView(R.layout.player);

        playButton        = (ImageButton)findViewById(R.id.btnPlay);
        forwardButton     = (ImageButton)findViewById(R.id.btnForward);
        backwardButton    = (ImageButton)findViewById(R.id.btnBackward);
        addAccButton      = (ImageButton)findViewById(R.id.btnAddAcc);
        previousButton    = (ImageButton)findViewById(R.id.btnPrevious);
        playlistButton    = (ImageButton)findViewById(R.id.btnPlaylist);
        repeatButton      = (ImageButton)findViewById(R.id.btnRepeat);
        shuffleButton     = (ImageButton)findViewById(R.id.btnShuffle);

        seekBar           = (SeekBar)findViewById(R.id.songProgressBar);
        titleView         = (TextView)findViewById(R.id.songTitle);
        currentTimeView   = (TextView)findViewById(R.id.songCurrentDurationLabel);
        totalTimeView     = (TextView)findViewById(R.id.songTotalDurationLabel);
        loadingBar        = (ProgressBar)findViewById(R.id.pbLoad);

        mediaPlayer       = new MediaPlayer();
        // The stream type is set before any data source is given and before prepare.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioFileList     = new AudioFileList();
        timeUtils         = new PlayerTimeUtils();
        
        // All player and seek bar callbacks are registered before playAt below, so the first
        // track's onPrepared already reaches this activity.
        seekBar.setOnSeekBarChangeListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        Intent intent = getIntent();
        // The Intent must carry an "audios" parcelable list. "position" defaults to 0 and must be
        // a valid index when the list is non-empty.
        audios = intent.getParcelableArrayListExtra("audios");
        int index = intent.getIntExtra("position", 0);

        // With an empty list nothing is loaded, and the player stays idle until a playlist result
        // or a button picks a track.
        if(audios.size() > 0) {
            playAt(index);
        }

        // Listeners
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // check for already playing
                if(mediaPlayer.isPlaying()){
                    if(mediaPlayer!=null){
                        mediaPlayer.pause();
                        playButton.setImageResource(R.drawable.btn_play);
                    }
                }else{
                    // Resume song
                    if(mediaPlayer!=null){
                        mediaPlayer.start();
                        playButton.setImageResource(R.drawable.btn_pause);
                        // Removing any pending post before scheduling keeps a single update chain;
                        // otherwise a quick pause and resume could leave two chains running.
                        handler.removeCallbacks(progressUpdater);
                        scheduleProgressUpdate();
                    }
                }
            }
        });

        // Forward button
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // get current song position
                int currentPosition = mediaPlayer.getCurrentPosition();
                // check if seek position is not past song total duration
                if(currentPosition + forwardStep <= mediaPlayer.getDuration()){
                    // forward song
                    mediaPlayer.seekTo(currentPosition + forwardStep);
                }else{
                    // forward to end position
                    mediaPlayer.seekTo(mediaPlayer.getDuration());
                }
            }
        });

        // Backward button
        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // get current song position
                int currentPosition = mediaPlayer.getCurrentPosition();
                // check if seek position is more than 5 sec
                if(currentPosition - rewindStep >= 0){
                    // backward song
                    mediaPlayer.seekTo(currentPosition - rewindStep);
                }else{
                    // backward to starting position
                    mediaPlayer.seekTo(0);
                }
            }
        });

        // Next button
        addAccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Check if next song is there or not
                if(currentIndex < (audios.size() - 1)){
                    playAt(currentIndex + 1);
                    currentIndex = currentIndex + 1;
                }else{
                    // play first song
                    playAt(0);
                    currentIndex = 0;
                }

            }
        });

        // Back button
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Wraps from the first track to the last, index audios.size() − 1.
                if(currentIndex > 0){
                    playAt(currentIndex - 1);
                    currentIndex = currentIndex - 1;
                }else{
                    // play last song
                    playAt(audios.size() - 1);
                    currentIndex = audios.size() - 1;
                }

            }
        });

        // Repeat button
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Turning repeat on turns shuffle off and resets its icon, so the two modes never
                // hold together. onCompletion checks repeat first in any case.
                if(repeatEnabled){
                    repeatEnabled = false;
                    Toast.makeText(getApplicationContext(), "Repeat is OFF", Toast.LENGTH_SHORT).show();
                    repeatButton.setImageResource(R.drawable.btn_repeat);
                }else{
                    repeatEnabled = true;
                    Toast.makeText(getApplicationContext(), "Repeat is ON", Toast.LENGTH_SHORT).show();
                    shuffleEnabled = false;
                    repeatButton.setImageResource(R.drawable.btn_repeat_focused);
                    shuffleButton.setImageResource(R.drawable.btn_shuffle);
                }
            }
        });

        // Shuffle button
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(shuffleEnabled){
                    shuffleEnabled = false;
                    Toast.makeText(getApplicationContext(), "Shuffle is OFF", Toast.LENGTH_SHORT).show();
                    shuffleButton.setImageResource(R.drawable.btn_shuffle);
                }else{
                    // Turning shuffle on turns repeat off, mirroring the repeat button.
                    shuffleEnabled = true;
                    Toast.makeText(getApplicationContext(), "Shuffle is ON", Toast.LENGTH_SHORT).show();
                    repeatEnabled = false;
                    shuffleButton.setImageResource(R.drawable.btn_shuffle_focused);
                    repeatButton.setImageResource(R.drawable.btn_repeat);
                }
            }
        });

        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Start new activity
                Intent i = new Intent(getApplicationContext(), PlayListActivity.class);
                i.putExtra("audios", audios);
                startActivityForResult(i, 100);
            }
        });
	}

    /**
     * Receiving song index from playlist view
     * and play the song
     * */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A selection applies only when the playlist returns result code 100 with a "songIndex"
        // extra. Any other result, including a cancel, leaves playback unchanged.
        if(resultCode == 100){
            currentIndex = data.getExtras().getInt("songIndex");
            // play selected song
            playAt(currentIndex);
        }

    }

	
	/**
	 * Play song
	 * */
    public void playAt(int index){
        // The loading bar stays visible until onPrepared hides it.
        loadingBar.setVisibility(View.VISIBLE);
        // reset stops the current track and returns the player to idle, the only state in which
        // setDataSource may be called again. It also makes the running updater see isPlaying false
        // and stop.
        mediaPlayer.reset();
        totalTimeView.setText("");
        currentTimeView.setText("");
        seekBar.setSecondaryProgress(0);
        // Set before loading starts, so next, previous and onCompletion work from the new index
        // even if this track fails to load.
        this.currentIndex = index;

        try{
            final Audio audio = audios.get(index);
            String URL = audio.getAudioUrl();
            // With a null URL only a toast is shown, and the player stays idle.
            if (URL==null) {
                Toast.makeText(getApplicationContext(), "Error no URL to play", Toast.LENGTH_SHORT).show();
            }else{
                mediaPlayer.setDataSource(URL); // set the song URL as media player data source
                // prepareAsync returns at once; playback and the progress updates begin later in
                // onPrepared.
                mediaPlayer.prepareAsync(); // playback starts in onPrepared

                String title = audio.getArtist()+" - "+audio.getTitle();
                // Displaying Song title
                titleView.setText(title);

                // Changing Button Image to pause image and resetting progress bar values
                playButton.setImageResource(R.drawable.btn_pause);
                seekBar.setProgress(0);
                // A 0–100 scale, because getProgressPercentage and progressToTimer convert between
                // milliseconds and percent.
                seekBar.setMax(100);
            }
        }catch (IOException ex) {
            // An IOException from setDataSource is only logged, and no playback starts for this
            // track.
            ex.printStackTrace();
        }
    }
	
	/**
	 * Start playback once prepared and begin updating the progress
	 * */
	public void onPrepared(MediaPlayer mp) {
        // Called when prepareAsync finishes. It starts playback, hides the loading bar and begins
        // the 100 ms updates.
        mp.start();
        loadingBar.setVisibility(View.GONE);
       scheduleProgressUpdate();
	}
	
	/**
	 * Schedules the next progress update
	 * */
    public void scheduleProgressUpdate(){
        // The first refresh comes 100 ms after this call.
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Reposts itself only while playing, so the chain ends on pause, completion or reset, and
     * every restart of playback must call scheduleProgressUpdate again. Example: at 30000 of
     * 120000 ms the labels read "0:30" and "2:00", and progress is 30/120 × 100 = 25.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(mediaPlayer.isPlaying()){
                long totalDuration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();

                // Displaying Total Duration time
                totalTimeView.setText(""+timeUtils.formatTime(totalDuration));
                // Displaying time completed playing
                currentTimeView.setText(""+timeUtils.formatTime(currentDuration));

                // Updating progress bar
                int progress = timeUtils.getProgressPercentage(currentDuration, totalDuration);
                seekBar.setProgress(progress);

                handler.postDelayed(this, 100);
            }
        }
    };

	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

	}

	/**
	 * Stops updates while the thumb is dragged, so the runnable cannot move it under the finger.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
        int totalDuration = mediaPlayer.getDuration();
        // Maps percent back to milliseconds in whole seconds. Example: progress 25 of 200500 ms
        // gives 200 s × 0.25 = 50 s, so playback seeks to 50000 ms.
        int currentPosition = timeUtils.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        mediaPlayer.seekTo(currentPosition);
		// Restarts updates after the seek; if playback is paused, the first run finds it not
		// playing and stops.
		scheduleProgressUpdate();
	}

	/**
	 * Repeat replays the same index. Shuffle picks any index uniformly, possibly the same track
	 * again. Otherwise the next track plays, wrapping from the last to the first.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// check for repeat is ON or OFF
		if(repeatEnabled){
			// repeat is on play same song again
            playAt(currentIndex);
		} else if(shuffleEnabled){
			// shuffle is on - play a random song
            int maxAvailableIndex = audios.size() - 1;
            int minAvailableIndex = 0;
            // Example: with 5 tracks, nextInt(5) gives 0 to 4, which covers every valid index.
            int randomIndex = new Random().nextInt((maxAvailableIndex - minAvailableIndex) + 1) + minAvailableIndex;
			playAt(randomIndex);
            currentIndex = randomIndex;
		} else{
			// no repeat or shuffle ON - play next song
			if(currentIndex < (audios.size() - 1)){
				playAt(currentIndex + 1);
                currentIndex = currentIndex + 1;
			}else{
				// play first song
				playAt(0);
                currentIndex = 0;
			}
		}
	}
	
	@Override
	 public void onDestroy(){
	    super.onDestroy();
        handler.removeCallbacks(progressUpdater);
	    mediaPlayer.release();
	 }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Buffering percent is shown as the seek bar's secondary progress on the same 0–100 scale;
        // playAt resets it to 0.
        seekBar.setSecondaryProgress(percent);
    }

}
