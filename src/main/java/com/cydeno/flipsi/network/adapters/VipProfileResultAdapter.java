/*
 * Parses a VIP profile response into a VipProfileResult. The integer "code" is always stored; only
 * when it is 0 is the "profile" object read, into a User with its DetailInfo and Privacy, wrapped
 * in a VipProfile. Small private helpers share the work: getStringField gives null for absent
 * fields, parsePhoto turns a named object of size URLs into a Photo, parsePhotos and parseSites
 * collect up to three numbered photos and sites, and parsePrivacy maps privacy words to integers.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.VipProfileResult;
import com.cydeno.flipsi.objects.DetailInfo;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Privacy;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.VipProfile;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

public class VipProfileResultAdapter implements JsonDeserializer {
	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseVipProfileResult(json, typeOfT, context);
	}
	
	public VipProfileResult parseVipProfileResult(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		LogUtils.log("VipProfileResultAdapter " + json);
		
		JsonObject jsonObject = json.getAsJsonObject();
		VipProfileResult vipProfileResult = new VipProfileResult();
		
		int code = jsonObject.get("code").getAsInt();
		vipProfileResult.setCode(code);
		// On any non-zero code the result carries only the code and no VipProfile, so callers must
		// check it before using the profile.
		if (vipProfileResult.getCode() == 0){
			JsonObject profile = jsonObject.getAsJsonObject("profile");
			VipProfile vipProfile = new VipProfile();

			User myInfo = new User();
			myInfo.setNickName(getStringField("nickname", profile));
			myInfo.setStatusMsg(getStringField("status", profile));
			myInfo.setPhone(getStringField("phone", profile));

			// The avatar becomes two URLs, small and medium; without an "avatar" object both stay
			// unset.
			Photo photo = parsePhoto("avatar", profile);
			if (photo != null){
				myInfo.setPhotoUrl(photo.getImage(Photo.Size.SMALL));
				myInfo.setPhotoUrlBig(photo.getImage(Photo.Size.MEDIUM));
			}
			
			if (profile.has("vip")){
				// Only 1 marks the user as VIP; a missing "vip" field leaves the flag at User's
				// default.
				int vipInt = profile.get("vip").getAsInt();
				myInfo.setVip(vipInt == 1);
			}
			
			DetailInfo detailInfo = new DetailInfo();
			// Photos stay null, not an empty list, when the profile has none of "photo1" to
			// "photo3".
			detailInfo.setPhotos(parsePhotos(profile));
			if (profile.has("email"))
				detailInfo.setEmails(new String[]{getStringField("email", profile)});
			detailInfo.setSites(parseSites(profile));
			detailInfo.setCountryCode(getStringField("country", profile));
			detailInfo.setCity(getStringField("city", profile));
			detailInfo.setSkype(getStringField("skype", profile));
			detailInfo.setViber(getStringField("viber", profile));
			detailInfo.setVideo(getStringField("video_url", profile));
			
			// Each privacy field takes 0 when its key is missing or holds an unknown word, so 0
			// means "not given" rather than one of the three levels.
			Privacy privacy = new Privacy();
			privacy.photos  	= parsePrivacy("photos_p", profile);
			privacy.phone  	= parsePrivacy("phone_p", profile);
			privacy.email  	= parsePrivacy("email_p", profile);
			privacy.address 	= parsePrivacy("address_p", profile);
			privacy.skype  	= parsePrivacy("skype_p", profile);
			privacy.viber  	= parsePrivacy("viber_p", profile);
			privacy.site  		= parsePrivacy("site1_p", profile);
			privacy.video 	= parsePrivacy("video_p", profile);
			detailInfo.setPrivacy(privacy);
			
			myInfo.setDetailInfo(detailInfo);
			
			vipProfile.setUser(myInfo);
			vipProfileResult.setVipProfile(vipProfile);
		}
		
		return vipProfileResult;
	}

	/**
	 * The array always has three slots, one per numbered site key; for example only "site2_url"
	 * present gives {null, url, null}, so positions keep their meaning.
	 */
	private String[] parseSites(JsonObject profile){
		String[] sites = new String[3];
		if (profile.has("site1_url"))
			sites[0] = getStringField("site1_url", profile);
		if (profile.has("site2_url"))
			sites[1] = getStringField("site2_url", profile);
		if (profile.has("site3_url"))
			sites[2] = getStringField("site3_url", profile);
		return sites;
	}
	
	/**
	 * Photos are appended in number order with gaps closed up: "photo1" and "photo3" present give
	 * a list of two.
	 */
	private ArrayList<Photo> parsePhotos(JsonObject profile){
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		if (profile.has("photo1"))
			photoList.add(parsePhoto("photo1", profile));
		if (profile.has("photo2"))
			photoList.add(parsePhoto("photo2", profile));
		if (profile.has("photo3"))
			photoList.add(parsePhoto("photo3", profile));
		return (photoList.size() > 0 ? photoList : null);
	}
	
	private Photo parsePhoto(String photoName, JsonObject profile){
		if (profile.has(photoName)){
			JsonObject photoJSONObject = profile.getAsJsonObject(photoName);
			Photo photo = new Photo();
			// The pid is a fresh random UUID on every parse, so parsing the same profile twice
			// gives photos with different ids.
			photo.setPid(UUID.randomUUID().toString());
			photo.setAccess_key(getStringField("key", photoJSONObject));
			
			photo.setImage_s(getStringField("s", photoJSONObject));
			photo.setImage_m(getStringField("m", photoJSONObject));
			photo.setImage_l(getStringField("l", photoJSONObject));
			photo.setImage_xl(getStringField("xl", photoJSONObject));
			
			return photo;
		}
		return null;
	}
	
	/**
	 * Returns null for an absent key, so every optional string setter above receives null rather
	 * than throwing.
	 */
	private String getStringField(String fieldName, JsonObject jsonObject){
		return (jsonObject.has(fieldName) ? jsonObject.get(fieldName).getAsString() : null);
	}
	
	// maps "all" -> 1, "vips" -> 2, "none" -> 3, anything else or missing -> 0
	private int parsePrivacy(String fieldName, JsonObject jsonObject){
		if (jsonObject.has(fieldName))
			switch(jsonObject.get(fieldName).getAsString()){
			case "all": 
				return 1;
			case "vips": 
				return 2;
			case "none": 
				return 3;
			}
		return 0;
	}
	
}
