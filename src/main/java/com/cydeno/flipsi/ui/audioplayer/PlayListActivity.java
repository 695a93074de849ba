/*
 * Turns the parcelled Audio list from the launching intent into one text row per track, then hands
 * the tapped row's position back to the caller and closes. Row positions match the list's indices
 * because every Audio gets exactly one row.
 */
package com.cydeno.flipsi.ui.audioplayer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydeno.flipsi.objects.Audio;

import java.util.ArrayList;

/**
 * Lists the player's "audios" extra as "artist - title" rows. A tap returns the row's index in
 * the "songIndex" extra with result code 100, which AudioPlayerActivity plays.
 */
public class PlayListActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Audio> audios = getIntent().getParcelableArrayListExtra("audios");
        ArrayList<String> titles = new ArrayList<String>();
        // With no "audios" extra the list is simply empty rather than failing.
        if (audios != null) {
            for (Audio audio : audios) {
                titles.add(audio.getArtist() + " - " + audio.getTitle());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent result = new Intent();
        result.putExtra("songIndex", position);
        setResult(100, result);
        finish();
    }
}
