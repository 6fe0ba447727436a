/*
 * Turns server JSON replies into model objects. mapResponse picks a branch by the requested class
 * and copies fields through setters, and mapSearchResponse builds an ItemList from a search reply.
 * Required fields use get methods, which throw when a key is absent or has the wrong type. The
 * exception is caught and null is returned, so a caller sees null for a null reply, an unsupported
 * class or a malformed reply alike. Optional fields use opt methods with defaults, and strings go
 * through optNullableString.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.model.ForumThreads;
import de.norrelia.ufxloops.model.ItemCount;
import de.norrelia.ufxloops.model.ItemDetails;
import de.norrelia.ufxloops.model.ItemList;
import de.norrelia.ufxloops.model.JsonModel;
import de.norrelia.ufxloops.model.LibraryListing;
import de.norrelia.ufxloops.model.Paging;
import de.norrelia.ufxloops.model.PlaceholderModel;
import de.norrelia.ufxloops.model.SampleInfo;
import de.norrelia.ufxloops.model.SyncState;
import de.norrelia.ufxloops.model.VersionInfo;

import org.json.JSONObject;

public final class ResponseMapper{

	/**
	 * Compares clazz by identity against each supported class. Any other class, including a
	 * subclass of one, matches no branch and yields null.
	 */
	public static Object mapResponse(JSONObject result, Class clazz){
		Object mapped = null;

		// sanity check
		if(result != null){
			try{
				if(clazz == ItemDetails.class){

					// Fields are read in order, so the first missing required key throws and the
					// partly filled object is discarded.
					ItemDetails details = new ItemDetails();
					details.setTimestamp(result.getLong("serverTimeMillis"));
					details.setSubcategory(optNullableString(result, "popupMsg"));
					details.setCategory(optNullableString(result, "popupMsgKey"));
					details.setTitle(optNullableString(result, "badMailAddress"));
					// Defaults to false when absent, unlike the getBoolean reads around it, which
					// abort the mapping.
					details.setDownloaded(result.optBoolean("badMail",false));
					details.setExpanded(result.getBoolean("locked"));
					details.setPosition(result.getInt("adScreenSeconds"));
					details.setLevel(result.getInt("appSessionId"));
					details.setFolder(optNullableString(result, "shopScreenMessage"));
					details.setUrl(optNullableString(result, "registerChoiceMessage"));
					details.setMuted(result.getBoolean("adOnExit"));
					details.setVolume(result.getInt("adOnExitMinTime"));
					details.setReversed(result.getBoolean("showLpToUFXAd"));
					details.setLooping(result.getBoolean("showSeekMusicAd"));
					details.setPinned(result.getBoolean("mmjAllowed"));
					details.setLocked(result.getBoolean("forceNetworkMmj"));
					details.setHidden(result.getBoolean("forceNetworkLiveRec"));
					details.setFavorite(result.getBoolean("exportUnlocked"));
					details.setArchived(result.getBoolean("tapJoyEnabled"));
					details.setEnabled(result.getBoolean("premium"));
					details.setVisible(result.getBoolean("interstitialsOff"));
					details.setRank(result.getInt("numAppStarts"));
					details.setSpeed(result.getInt("tapJoyVideoPromoPercentage"));
					details.setComment(optNullableString(result, "youtubeIdQuickStart"));
					details.setSummary(optNullableString(result, "youtubeIdProjects"));
					details.setAuthor(optNullableString(result, "youtubeIdInstruments"));
					details.setGenre(optNullableString(result, "youtubeIdSamples"));
					details.setYear(result.getInt("recLimitSecs"));

					// The cast cannot fail because clazz is exactly ItemDetails here. It only
					// gives the Object result a checked type.
					mapped = clazz.cast(details);

				}else if(clazz == SampleInfo.class){

					SampleInfo parsed = new SampleInfo();
					parsed.setSourceUrl(optNullableString(result, "appToken"));
					parsed.setThumbnailUrl(optNullableString(result, "userToken"));
					parsed.setTags(optNullableString(result, "userName"));
					parsed.setLicense(optNullableString(result, "passwordHash"));
					parsed.setDuration(result.getInt("coins"));
					parsed.setSize(result.getInt("rewardCoins"));
					parsed.setQuality(result.getInt("latencyMs"));
					parsed.setLastModified(result.getLong("versionValidUntil"));
					parsed.setIndex(result.getInt("returnCode"));
					parsed.setNumPlays(result.getInt("myDownloads"));
					parsed.setNumReviews(result.getInt("myUploads"));
					parsed.setFilePath(optNullableString(result, "systemMessage"));
					parsed.setDisplayName(optNullableString(result, "promoMessage"));
					parsed.setPublished(result.getBoolean("premium"));
					parsed.setSold(result.getBoolean("interstitialsOff"));
					parsed.setFeatured(result.getBoolean("uploadLocked"));
					// From here the flags and counts are optional and default to false or 0, but
					// premiumEnd and tapJoyCoins below are required again.
					parsed.setExplicit(result.optBoolean("admin"));
					parsed.setLooped(result.optBoolean("active"));
					parsed.setBitDepth(result.optInt("coinsForActivation"));
					parsed.setExclusive(result.optBoolean("doubleCoinsPromotion"));
					parsed.setLengthMs(result.optInt("additionalCoinsForPremiumBuy"));
					parsed.setCreatedAt(result.getLong("premiumEnd"));
					parsed.setSizeKb(result.getInt("tapJoyCoins"));
					
					mapped = clazz.cast(parsed);
					
				}else if(clazz == PlaceholderModel.class){

					PlaceholderModel signal = new PlaceholderModel();
					// Only the return code is read. A reply without it maps to null rather than an
					// empty model.
					signal.setIndex(result.getInt("returnCode"));
					
					mapped = clazz.cast(signal);
					
				}else if(clazz == Paging.class){

					Paging hits = new Paging();
					hits.setIndex(result.getInt("returnCode"));
					
					// Page values are read only for return code 0. With returnCode 3, for example,
					// newCoins is skipped even if present and only the index is set.
					if(hits.getIndex() == 0){

						hits.setPageSize(result.getInt("newCoins"));
						hits.setPageCount(result.optInt("rewardCoins"));
					}

					mapped = clazz.cast(hits);
					
				}else if(clazz == LibraryListing.class){

					LibraryListing iterator = new LibraryListing();
					// No return code is read here. A reply without an items array throws and
					// yields null.
					iterator.parseItems(result.getJSONArray("items"));

					mapped = clazz.cast(iterator);

				}else if(clazz == VersionInfo.class){

					VersionInfo version = new VersionInfo();
					version.setIndex(result.getInt("returnCode"));
					// status is optional and becomes 0 when absent.
					version.setVersion(result.optInt("status"));
					
					mapped = clazz.cast(version);

				}else if(clazz == ItemCount.class){

					ItemCount homeInfo = new ItemCount();
					homeInfo.setIndex(result.getInt("returnCode"));
					homeInfo.setCount(result.getInt("newCoins"));

					mapped = clazz.cast(homeInfo);

				}else if(clazz == ForumThreads.class){

					ForumThreads threads = new ForumThreads();
					threads.setIndex(result.getInt("returnCode"));
					
					// These values come from a nested result object, so both it and its messages
					// array must be present.
					JSONObject posts = result.getJSONObject("result");
					threads.setPage(posts.getInt("totalHits"));
					threads.setPageSize(posts.getInt("totalPages"));
					threads.setTotalCount(posts.getInt("page"));
					threads.parsePosts(posts.getJSONArray("messages"));
					
					mapped = clazz.cast(threads);

				} else if(clazz == SyncState.class) {

					SyncState syncState = new SyncState();
					syncState.setIndex(result.getInt("returnCode"));
					// All five SyncState fields are required.
					syncState.setSynced(result.getBoolean("interstitialsOffNow"));
					syncState.setDirty(result.getBoolean("premiumNow"));
					syncState.setRetryCount(result.getInt("tapJoyCoinsBalance"));
					syncState.setLastSyncTime(result.getLong("premiumEnd"));
					
					mapped = clazz.cast(syncState);
					
				}else if(clazz == JsonModel.class){

					final JsonModel object = new JsonModel();
					object.setIndex(result.getInt("returnCode"));
					
					mapped = clazz.cast(object);					
				}
			}catch(Exception e){
				
				String message = "mapping exception for clazz: " + clazz;
			}
		}

		// Still null unless a branch ran to its end without throwing.
		return (mapped);
	}

	/**
	 * mainKey is handed to the ItemList constructor. Returns null for a null reply or when any
	 * required read throws.
	 */
	public static ItemList mapSearchResponse(JSONObject result, String mainKey){

		ItemList mapped = null;

		// sanity check
		if(result != null){
			try{

				ItemList list = new ItemList(mainKey);
				list.setIndex(result.getInt("returnCode"));

				// Hits are parsed only for return code 0. Any other code returns a list carrying
				// just that code.
				if(list.getIndex() == 0){

					list.setPageSize(result.getInt("successfulShards"));
					list.setPageNumber(result.getInt("tookInMs"));
					list.setTotalPages(result.getInt("totalHits"));
					list.parseItems(result.getJSONArray("hits"));
				}

				mapped = list;

			}catch(Exception e){
			}
		}

		return (mapped);
	}

	// the literal string "null" is treated as a missing value
	private static String optNullableString(JSONObject obj, String key){

		// optString gives an empty string, not null, for a missing key, so only the text "null"
		// becomes null.
		final String result = obj.optString(key);
		return ("null".equals(result) ? null : result);
	}
}
