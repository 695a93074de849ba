/*
 * Stores attachments together with the object each one wraps. createOrUpdate skips attachments
 * without an att_id. Otherwise it finds an existing row by att_id, or for photos outside a
 * forwarded message by a shortened id. It first saves the wrapped object through
 * createOrUpdateAtts, then updates or inserts the attachment row. createOrUpdateAtts picks one of
 * eleven type-specific DAOs by attachment type; after an update it replaces the wrapped object
 * with the stored copy, read back by that object's own key.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.objects.FwdMessage;
import com.cydeno.flipsi.objects.Geo;
import com.cydeno.flipsi.objects.Gift;
import com.cydeno.flipsi.objects.Link;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Sticker;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.objects.WallReply;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class AttachmentDao extends BaseDaoImpl<Attachment, Integer> {

	/**
	 * One DAO per wrapped object type, each created in the constructor on the same connection
	 * source.
	 */
	private Dao<Photo, Integer> photoDao;
	private Dao<Audio, Integer> audioDao;
	private Dao<Video, Integer> videoDao;
	private Dao<Document, Integer> docDao;
	private Dao<FwdMessage, Integer> fwdMsgDao;
	private Dao<Gift, Integer> giftDao;
	private Dao<Link, Integer> linkDao;
	private Dao<Geo, Integer> geoDao;
	private Dao<Sticker, Integer> stickerDao;
	private Dao<WallPost, Integer> wallPostDao;
	private Dao<WallReply, Integer> wallReplyDao;
	
	public AttachmentDao(ConnectionSource connectionSource,
			Class<Attachment> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		photoDao = DaoManager.createDao(connectionSource, Photo.class);
		audioDao = DaoManager.createDao(connectionSource, Audio.class);
		videoDao = DaoManager.createDao(connectionSource, Video.class);
		docDao = DaoManager.createDao(connectionSource, Document.class);
		fwdMsgDao = DaoManager.createDao(connectionSource, FwdMessage.class);
		giftDao = DaoManager.createDao(connectionSource, Gift.class);
		linkDao = DaoManager.createDao(connectionSource, Link.class);
		geoDao = DaoManager.createDao(connectionSource, Geo.class);
		stickerDao = DaoManager.createDao(connectionSource, Sticker.class);
		wallPostDao = DaoManager.createDao(connectionSource, WallPost.class);
		wallReplyDao = DaoManager.createDao(connectionSource, WallReply.class);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(Attachment data)
			throws SQLException {
		LogUtils.log("AttachmentDao createOrUpdate " + data.getAttId());
		CreateOrUpdateStatus status;
		if(data.getAttId() == null){
			// An attachment without an att_id is not written; the status reports neither a create
			// nor an update, with 0 rows.
			status = new CreateOrUpdateStatus(false, false, 0);
		}
		else{
			// photo outside a forwarded message: match a stored attachment by the first two id parts
			if(data.getType() == Attachment.TYPE_PHOTO && data.getForeignFwdMessage() == null){
				// Example: an att_id of "12_34_56" splits into three parts and is looked up as
				// "12_34". Ids with two or fewer parts skip this lookup.
				String atts[] = data.getAttId().split("_");
				if(atts.length > 2){
					List<Attachment> list = queryForEq("att_id", atts[0] + "_" + atts[1]);
					if(list != null && list.size() > 0){
						// The wrapped object is saved first because an update can swap it for its
						// stored copy, which the attachment row then refers to.
						createOrUpdateAtts(data);
						// The matched row's base id is copied in so that update, which works by
						// primary key, rewrites that row. If the shortened lookup finds nothing,
						// the code falls through to the full att_id lookup below.
						data.setBaseId(list.get(0).getBaseId());
						int i = update(data);
						status = new CreateOrUpdateStatus(false, true, i);
						return status;
					}
				}
			}
			List<Attachment> list = queryForEq("att_id", data.getAttId());
			if(list != null && list.size() != 0){
				LogUtils.log("AttachmentDao createOrUpdate UPDATE");
				createOrUpdateAtts(data);
				data.setBaseId(list.get(0).getBaseId());
				int i = update(data);
				status = new CreateOrUpdateStatus(false, true, i);
			}
			else{
				LogUtils.log("AttachmentDao createOrUpdate CREATE");
				createOrUpdateAtts(data);
				// create runs after createOrUpdateAtts, so the wrapped object is already stored
				// when the attachment row is inserted.
				int i = create(data);
				status = new CreateOrUpdateStatus(true, false, i);
			}
		}
		return status;
	}
	
	private void createOrUpdateAtts(Attachment att) throws SQLException{
		// Types not listed here leave the wrapped object unsaved and untouched.
		switch(att.getType()){
			case Attachment.TYPE_AUDIO: // audio
				Audio audio = att.getAudio();
				CreateOrUpdateStatus updateStatus = audioDao.createOrUpdate(audio);
				// After an update the in-memory object may lack the stored row's base id
				// (AudioDao's update path, for one, never writes it back), so the attachment is
				// given the stored copy, read back by aid.
				if(updateStatus.isUpdated()){
					att.setAudio(audioDao.queryBuilder().where().eq("aid", audio.getAid()).queryForFirst());
				}
				break;
			case Attachment.TYPE_DOC: // document
				Document doc = att.getDoc();
				updateStatus = docDao.createOrUpdate(doc);
				if(updateStatus.isUpdated()){
					att.setDoc(docDao.queryBuilder().where().eq("did", doc.getDid()).queryForFirst());
				}
				break;
			case Attachment.TYPE_FWD: // forwarded message
				FwdMessage fwdMessage = att.getFwdMsg();
				updateStatus = fwdMsgDao.createOrUpdate(fwdMessage);
				if(updateStatus.isUpdated()){
					// Forwarded messages are read back by fwd_id, matched against getFmId.
					att.setFwdMsg(fwdMsgDao.queryBuilder().where().eq("fwd_id", fwdMessage.getFmId()).queryForFirst());
				}
				break;
			case Attachment.TYPE_GIFT: // gift
				Gift gift = att.getGift();
				updateStatus = giftDao.createOrUpdate(gift);
				if(updateStatus.isUpdated()){
					att.setGift(giftDao.queryBuilder().where().eq("gid", gift.getGid()).queryForFirst());
				}
				break;
			case Attachment.TYPE_GEO: // geo
				Geo geo = att.getGeo();
				updateStatus = geoDao.createOrUpdate(geo);
				if(updateStatus.isUpdated()){
					att.setGeo(geoDao.queryBuilder().where().eq("gid", geo.getGid()).queryForFirst());
				}
				break;
			case Attachment.TYPE_LINK: // link
				Link link = att.getLink();
				updateStatus = linkDao.createOrUpdate(link);
				if(updateStatus.isUpdated()){
					att.setLink(linkDao.queryBuilder().where().eq("lid", link.getLid()).queryForFirst());
				}
				break;
			case Attachment.TYPE_PHOTO: // photo
				Photo photo = att.getPhoto();
				updateStatus = photoDao.createOrUpdate(photo);
				if(updateStatus.isUpdated()){
					att.setPhoto(photoDao.queryBuilder().where().eq("pid", photo.getPid()).queryForFirst());
				}
				break;
			case Attachment.TYPE_STICKER: // sticker
			// Both sticker types are stored through the same sticker DAO and keyed by sid.
			case Attachment.TYPE_FLIPSI_STICKER:
				Sticker sticker = att.getSticker();
				updateStatus = stickerDao.createOrUpdate(sticker);
				if(updateStatus.isUpdated()){
					att.setSticker(stickerDao.queryBuilder().where().eq("sid", sticker.getSid()).queryForFirst());
				}
				break;
			case Attachment.TYPE_VIDEO: // video
				Video video = att.getVideo();
				updateStatus = videoDao.createOrUpdate(video);
				if(updateStatus.isUpdated()){
					att.setVideo(videoDao.queryBuilder().where().eq("vid", video.getVid()).queryForFirst());
				}
				break;
			case Attachment.TYPE_WALL: // wall post
				WallPost wallPost = att.getWallPost();
				updateStatus = wallPostDao.createOrUpdate(wallPost);
				if(updateStatus.isUpdated()){
					att.setWallPost(wallPostDao.queryBuilder().where().eq("wpid", wallPost.getWpid()).queryForFirst());
				}
				break;
			case Attachment.TYPE_WALLREPLY: // wall reply
				WallReply wallReply = att.getWallReply();
				updateStatus = wallReplyDao.createOrUpdate(wallReply);
				if(updateStatus.isUpdated()){
					att.setWallReply(wallReplyDao.queryBuilder().where().eq("wrid", wallReply.getWrid()).queryForFirst());
				}
				break;
		}
	}
}
