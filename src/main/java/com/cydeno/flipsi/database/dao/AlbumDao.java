/*
 * Stores albums together with their photos. createOrUpdate matches an album by aid: a new album is
 * inserted and then each of its photos is linked to it and upserted; an existing one goes to
 * updateId. updateId reconciles the stored photo list with the new one, upserts the new photos,
 * and rewrites the album columns. The overridden query and queryForFirst fill each album's photo
 * list from the photo table, keyed by album_id equal to the album's aid. The photo DAO is created
 * in the constructor from the same connection source.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class AlbumDao extends BaseDaoImpl<Album, Integer> {

	private Dao<Photo, ?> photoDao;
	public AlbumDao(ConnectionSource connectionSource,
			Class<Album> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		photoDao = DaoManager.createDao(connectionSource, Photo.class);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(Album album)
			throws SQLException {
		CreateOrUpdateStatus status;
		List<Album> list = queryForEq("aid", album.getAid());
		if(list != null && list.size() > 0){
			LogUtils.log("AlbumDao createOrUpdate UPDATE");
			// The whole stored album is passed, not just its id, so updateId can compare its photo
			// list and take its base id.
			int i = updateId(album, list.get(0));
			status = new CreateOrUpdateStatus(false, true, i);
		}
		else{
			LogUtils.log("AlbumDao createOrUpdate CREATE");
			// The album is inserted before its photos so that each photo is linked to an album
			// that is already stored.
			int i = create(album);
			if(album.getPhotoList() != null){
				for(Photo photo : album.getPhotoList()){
					photo.setAlbumForeign(album);
					photoDao.createOrUpdate(photo);
				}
			}
			status = new CreateOrUpdateStatus(true, false, i);
		}
		return status;
	}
	
	@SuppressWarnings("unchecked")
	public int updateId(Album album, Album dbAlbum) throws SQLException {
		Collection<Photo> newPhotos = album.getPhotoList();
		Collection<Photo> oldPhotos = dbAlbum.getPhotoList();
		// the new list is complete but differs in size from the stored one: drop stored photos that are gone
		if(newPhotos != null && oldPhotos != null && album.getSize() == newPhotos.size()){
			if(album.getSize() != oldPhotos.size()){
				// removeAll changes the stored album's photo list in place, leaving only the
				// photos absent from the new list; this depends on Photo equality. Example: 5
				// stored photos, album size 3 and a new list of 3, so the 2 photos no longer
				// listed are deleted. If the sizes already match, nothing is deleted, even when
				// the contents differ.
				oldPhotos.removeAll(newPhotos);
				if(oldPhotos.size() > 0)
					photoDao.delete(oldPhotos);
			}
		}
		// Every new photo is relinked and upserted, whether or not any stale ones were deleted.
		if(newPhotos != null){
			for(Photo photo : newPhotos){
				photo.setAlbumForeign(album);
				photoDao.createOrUpdate(photo);
			}
		}
		
		// Built on every call rather than cached, because the title and update_date columns are
		// optional. This gives 14 argument holders when both are set and 12 when neither is.
		UpdateBuilder<Album, Integer> updateBuilder = updateBuilder();
		// A null title leaves the stored title unchanged instead of clearing it; an update date of
		// 0 does the same for update_date.
		if(album.getTitle() != null){
			updateBuilder.updateColumnValue("title", new SelectArg());
		}
		updateBuilder.updateColumnValue("size", new SelectArg());
		updateBuilder.updateColumnValue("thumb_url", new SelectArg());
		if(album.getUpdateDate() != 0){
			updateBuilder.updateColumnValue("update_date", new SelectArg());
		}
		updateBuilder.updateColumnValue("aid", new SelectArg());
		updateBuilder.updateColumnValue("create_date", new SelectArg());
		updateBuilder.updateColumnValue("can_upload", new SelectArg());
		updateBuilder.updateColumnValue("comment_privacy", new SelectArg());
		updateBuilder.updateColumnValue("description", new SelectArg());
		updateBuilder.updateColumnValue("is_group", new SelectArg());
		updateBuilder.updateColumnValue("network_id", new SelectArg());
		updateBuilder.updateColumnValue("owner", new SelectArg());
		updateBuilder.updateColumnValue("privacy", new SelectArg());
		
		updateBuilder.where().eq("_id", new SelectArg());
		PreparedUpdate<Album> preparedUpdate = updateBuilder.prepare();
		
		// h advances in the same order the columns were added, and the two conditions must be
		// tested the same way here as above or the values shift into the wrong columns. Example:
		// no title but an update date gives size 0, thumb_url 1, update_date 2, and _id at 12.
		int h = 0;
		if(album.getTitle() != null){
			preparedUpdate.setArgumentHolderValue(h++, album.getTitle());
		}
		preparedUpdate.setArgumentHolderValue(h++, album.getSize());
		preparedUpdate.setArgumentHolderValue(h++, album.getThumbUrl());
		if(album.getUpdateDate() != 0){
			preparedUpdate.setArgumentHolderValue(h++, album.getUpdateDate());
		}
		preparedUpdate.setArgumentHolderValue(h++, album.getAid());
		preparedUpdate.setArgumentHolderValue(h++, album.getCreateDate());
		preparedUpdate.setArgumentHolderValue(h++, album.isCanUpload());
		preparedUpdate.setArgumentHolderValue(h++, album.getCommentPrivacy());
		preparedUpdate.setArgumentHolderValue(h++, album.getDescription());
		preparedUpdate.setArgumentHolderValue(h++, album.isGroup());
		preparedUpdate.setArgumentHolderValue(h++, album.getNetworkId());
		preparedUpdate.setArgumentHolderValue(h++, album.getOwner());
		preparedUpdate.setArgumentHolderValue(h++, album.getPrivacy());
		// The stored album's base id picks the row, since the incoming album object is matched by
		// aid and may have no base id.
		preparedUpdate.setArgumentHolderValue(h++, dbAlbum.getBaseId());
		
		return update(preparedUpdate);
	}
	

	@Override
	public List<Album> query(PreparedQuery<Album> query) throws SQLException {
		LogUtils.log("AlbumDao query " + query.getStatement());
		List<Album> albums = super.query(query);

		if(albums != null){
			LogUtils.log("AlbumDao query " + albums.size());
			for(Album album : albums){
				// Fills each album's photo list, which costs one extra photo query per album
				// returned.
				album.setPhotoList(queryAlbumPhotoList(album));
			}
		}
		
		return albums;
	}

	@Override
	public Album queryForFirst(PreparedQuery<Album> query) throws SQLException {
		LogUtils.log("AlbumDao queryForFirst ");
		Album album = super.queryForFirst(query);
		
		if(album != null){
			album.setPhotoList(queryAlbumPhotoList(album));
		}
		
		return album;
	}
	
	public List<Photo> queryAlbumPhotoList(Album album) throws SQLException{
		LogUtils.log("AlbumDao queryAlbumPhotoList " + album.getAid());
		// Photos are linked through album_id equal to the album's aid, not its base id.
		return photoDao.queryBuilder().where().eq("album_id", album.getAid()).query();
	}
}
