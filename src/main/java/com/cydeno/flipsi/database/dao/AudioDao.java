/*
 * Upserts Audio rows keyed by aid. createOrUpdate inserts the audio when aid is null or unmatched;
 * otherwise it passes the first matching row's base id to updateId. updateId fills a prepared
 * update, built once and cached in a field, with eleven column values and that base id.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class AudioDao extends BaseDaoImpl<Audio, Integer> {
	
	/**
	 * Built once by updateId and reused; every call sets all twelve argument holders before
	 * running it.
	 */
	PreparedUpdate<Audio> preparedUpdate = null;
	
	public AudioDao(ConnectionSource connectionSource,
			Class<Audio> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(Audio data)
			throws SQLException {
		List<Audio> list = null;
		if(data.getAid() != null){
			// Without an aid no lookup is made, so the audio is always inserted as a new row.
			list = queryForEq("aid", data.getAid());
		}
		CreateOrUpdateStatus status;
		if(list != null && list.size() > 0){
			LogUtils.log("AudioDao createOrUpdate UPDATE");
			// Only the first matching row is updated when several share the aid.
			int id = updateId(data, list.get(0).getBaseId());
			status = new CreateOrUpdateStatus(false, true, id);
		}
		else{
			LogUtils.log("AudioDao createOrUpdate CREATE");
			int id = create(data);
			status = new CreateOrUpdateStatus(true, false, id);			
		}
		return status;
	}
	
	@Override
	public int updateId(Audio data, Integer id) throws SQLException {
		if(preparedUpdate == null){
			UpdateBuilder<Audio, Integer> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("artist", new SelectArg());
			updateBuilder.updateColumnValue("audio_url", new SelectArg());
			updateBuilder.updateColumnValue("duration", new SelectArg());
			updateBuilder.updateColumnValue("network_id", new SelectArg());
			updateBuilder.updateColumnValue("owner", new SelectArg());
			updateBuilder.updateColumnValue("title", new SelectArg());
			updateBuilder.updateColumnValue("is_group", new SelectArg());
			updateBuilder.updateColumnValue("lyrics", new SelectArg());
			updateBuilder.updateColumnValue("lyrics_id", new SelectArg());
			updateBuilder.updateColumnValue("album_id", new SelectArg());
			updateBuilder.updateColumnValue("hide_on_search", new SelectArg());
			// Holders are numbered by insertion order: the eleven columns take indices 0 to 10 and
			// this _id takes 11, so adding a column shifts the id's index.
			updateBuilder.where().eq("_id", new SelectArg());
			preparedUpdate = updateBuilder.prepare();
		}
		
		// Indices must follow the column order above; for example index 6 is is_group and index 9
		// is album_id.
		preparedUpdate.setArgumentHolderValue(0, data.getArtist());
		preparedUpdate.setArgumentHolderValue(1, data.getAudioUrl());
		preparedUpdate.setArgumentHolderValue(2, data.getDuration());
		preparedUpdate.setArgumentHolderValue(3, data.getNetworkId());
		preparedUpdate.setArgumentHolderValue(4, data.getOwner());
		preparedUpdate.setArgumentHolderValue(5, data.getTitle());
		preparedUpdate.setArgumentHolderValue(6, data.isGroup());
		preparedUpdate.setArgumentHolderValue(7, data.getLyrics());
		preparedUpdate.setArgumentHolderValue(8, data.getLyricsId());
		preparedUpdate.setArgumentHolderValue(9, data.getAlbumId());
		preparedUpdate.setArgumentHolderValue(10, data.isHideOnSearch());
		preparedUpdate.setArgumentHolderValue(11, id);
		
		// Returns the number of rows changed; the passed Audio's own base id is not set by this
		// update.
		return update(preparedUpdate);
	}
}
