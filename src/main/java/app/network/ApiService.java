/*
 * Declares the server endpoints as Retrofit method signatures, each turned into a POST relative to
 * the base URL that ServiceFactory supplies. Methods with arguments are form-encoded: every @Field
 * becomes a name=value pair in the body and every @Header an HTTP header, with most calls carrying
 * the akey header. All arguments are Strings, so callers format numbers, flags and JSON payloads
 * themselves. Replies come back either as raw ResponseBody for the caller to parse, or as model
 * classes that the Gson converter of ServiceFactory.call() fills from the decrypted body. Nothing
 * is sent until the returned Call is executed or enqueued.
 */
package app.network;

import app.model.AdInfo;
import app.model.ShopItem;

import com.dalnolin.postcard._main.feed.model.FeedItem;
import com.dalnolin.postcard._main.filter.model.FilterCriteria;
import com.dalnolin.postcard._main.hashtag.model.HashtagItem;
import com.dalnolin.postcard._main.history.model.HistoryItem;
import com.dalnolin.postcard._main.join.model.CertResponse;
import com.dalnolin.postcard._main.log_notice.model.NoticeItem;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.login.l.VersionInfo;
import com.dalnolin.postcard._main.note.model.NoteItem;
import com.dalnolin.postcard._main.note.model.NoteTopic;
import com.dalnolin.postcard._main.note.model.TalkNote;
import com.dalnolin.postcard._main.notice.model.Notice;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.postbox.message.SenderProfile;
import com.dalnolin.postcard._main.postcard_images.model.PostcardImage;
import com.dalnolin.postcard._main.profile.model.UserProfile;
import com.dalnolin.postcard._main.stage.model.UserInfo;
import com.dalnolin.postcard._main.viewer.object.ProfileData;
import com.dalnolin.postcard._main.vote.j.VoteDetail;
import com.dalnolin.postcard._main.vote.j.VoteSummary;

import okhttp3.ResponseBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Instances come only from Retrofit.create in ServiceFactory; each returned Call can run once, so
 * a retry needs clone() or a fresh method call.
 */
public interface ApiService {
    
    //-------------------------------------
    // Account Data
    //-------------------------------------
    @FormUrlEncoded @POST("api/customer/createAccount")
    Call<UserSettings> createAccount(
            @Field("cust_data") String cust_data
    );

    /**
     * Takes the same cust_data string as createAccount but returns the raw body, and like it sends
     * no akey header.
     */
    @FormUrlEncoded @POST("api/customer/createAccountFailed")
    Call<ResponseBody> createAccountFailed(
            @Field("cust_data") String cust_data
    );

    /**
     * Posts only cust_data, while loginAccount below also sends the akey header; both replies are
     * parsed into UserSettings.
     */
    @FormUrlEncoded @POST("api/customer/loginAccountDID")
    Call<UserSettings> loginAccountDID(
            @Field("cust_data") String cust_data
    );
    
    @FormUrlEncoded @POST("api/customer/loginAccount")
    Call<UserSettings> loginAccount(
            @Header("akey") String akey,
            @Field("cust_data") String cust_data
    );

    /**
     * Sends number and maps the reply to CertResponse; validateCertification posts the same number
     * field together with code.
     */
    @FormUrlEncoded @POST("api/customer/requestCertification")
    Call<CertResponse> requestCertification(
            @Header("akey") String akey,
            @Field("number") String number
    );

    @FormUrlEncoded @POST("api/customer/validateCertification")
    Call<ResponseBody> validateCertification(
            @Header("akey") String akey,
            @Field("number") String number,
            @Field("code") String code
    );

    @FormUrlEncoded @POST("api/customer/checkPassword")
    Call<ResponseBody> checkPassword(
            @Header("akey") String akey,
            @Field("pw") String password,
            @Field("nick") String nick
    );

    /**
     * The pattern string is posted exactly as the caller built it, with only form URL encoding
     * applied.
     */
    @FormUrlEncoded @POST("api/customer/setPatternPassword")
    Call<ResponseBody> setPatternPassword(
            @Header("akey") String akey,
            @Field("pattern") String pattern
    );

    @FormUrlEncoded @POST("api/customer/setPassword")
    Call<ResponseBody> setPassword(
            @Header("akey") String akey,
            @Field("pw") String password
    );

    /**
     * Sends no akey header; the reply stays a raw ResponseBody for the caller to inspect.
     */
    @FormUrlEncoded @POST("api/customer/checkNick")
    Call<ResponseBody> checkNick(
            @Field("nick") String nick
    );

    /**
     * Bound to the changeNickV2 path although the method name has no suffix, so trace server
     * behaviour by path.
     */
    @FormUrlEncoded @POST("api/customer/changeNickV2")
    Call<ResponseBody> changeNick(
            @Header("akey") String akey,
            @Field("nick") String nick
    );

    @POST("api/customer/getBirdInfo")
    Call<ResponseBody> getBirdInfo(
            @Header("akey") String akey
    );

    /**
     * Both vid and tempkey are posted as given; either one left null is dropped from the form
     * rather than sent empty.
     */
    @FormUrlEncoded @POST("api/customer/setProfileVoice")
    Call<ResponseBody> setProfileVoice(
            @Header("akey") String akey,
            @Field("vid") String vid,
            @Field("tempkey") String tempkey
    );

    /**
     * Posts to the V2 path and parses into ProfileData, a different type from the UserProfile that
     * getProfile returns.
     */
    @FormUrlEncoded @POST("api/customer/getProfileViewV2")
    Call<ProfileData> getProfileView(
            @Header("akey") String akey,
            @Field("cid") String cid
    );

    @POST("api/customer/getProfile")
    Call<UserProfile> getProfile(
            @Header("akey") String akey
    );

    @FormUrlEncoded @POST("api/customer/setProfileV3")
    Call<UserProfile> setProfile(
            @Header("akey") String akey,
            @Field("country") String country,
            @Field("lang") String lang,
            @Field("age") String age,
            @Field("inter") String inter
    );

    /**
     * Replies with the same UserProfile type as getProfile and setProfile, so the result can be
     * handled by the same code.
     */
    @FormUrlEncoded @POST("api/customer/setItem")
    Call<UserProfile> setItem(
            @Header("akey") String akey,
            @Field("hat") String hat,
            @Field("bg") String bg,
            @Field("vip") String vip
    );

    /**
     * Although under the item path, the reply is parsed into UserProfile, not an item type.
     */
    @FormUrlEncoded @POST("api/item/getAdCoconutItems")
    Call<UserProfile> getAdCoconutItems(
            @Header("akey") String akey,
            @Field("type") String type
    );

    @POST("api/customer/getStageInfoDataV3")
    Call<UserInfo> getStageInfoDataV3(
            @Header("akey") String akey
    );

    /**
     * Gson reads the reply as a JSON array of integers; the matching setter below takes one string
     * inter_nums, not a list, so callers build that string themselves.
     */
    @POST("api/customer/getMyInterestKewords")
    Call<List<Integer>> getMyInterestKewords(
            @Header("akey") String akey
    );

    @FormUrlEncoded @POST("api/customer/setMyInterestKewords")
    Call<ResponseBody> setMyInterestKewords(
            @Header("akey") String akey,
            @Field("inter") String inter_nums
    );

    @FormUrlEncoded @POST("api/customer/resigtEmail")
    Call<ResponseBody> resigtEmail(
            @Header("akey") String akey,
            @Field("email") String email
    );

    /**
     * No form fields, so it is a plain POST with an empty body and the akey header.
     */
    @POST("api/customer/resignCustomer")
    Call<ResponseBody> resignCustomer(
            @Header("akey") String akey
    );

    /**
     * The parameter named type is posted under the form name hat, and the reply is parsed into
     * ShopItem.
     */
    @FormUrlEncoded @POST("api/item/getAdBuyHatV4")
    Call<ShopItem> getAdBuyHat(
            @Header("akey") String akey,
            @Field("hat") String type
    );

    /**
     * Same shape as getAdBuyHat, but type is posted under the form name vip.
     */
    @FormUrlEncoded @POST("api/item/getAdBuyVIP")
    Call<ShopItem> getAdBuyVIP(
            @Header("akey") String akey,
            @Field("vip") String type
    );

    /**
     * Sends only the pid of an image; the image itself is not part of this request.
     */
    @FormUrlEncoded @POST("api/customer/updateProfileImageV2")
    Call<ResponseBody> updateProfileImageV2(
            @Header("akey") String akey,
            @Field("pid") String pid
    );

    /**
     * Posts to the V3 path while the method name has no suffix; the body is the single pid field.
     */
    @FormUrlEncoded @POST("api/customer/updateCoverImageV3")
    Call<ResponseBody> updateCoverImage(
            @Header("akey") String akey,
            @Field("pid") String pid
    );

    /**
     * Sends one setting as a type plus value pair, with value posted as data; updateFilterStatusV2
     * instead sends all of it as a single data string.
     */
    @FormUrlEncoded @POST("api/customer/updateFilterStatus")
    Call<ResponseBody> updateFilterStatus(
            @Header("akey") String akey,
            @Field("type") String type,
            @Field("data") String value
    );

    @FormUrlEncoded @POST("api/customer/updateFilterStatusV2")
    Call<ResponseBody> updateFilterStatusV2(
            @Header("akey") String akey,
            @Field("data") String data
    );

    /**
     * Empty-body POST whose reply Gson maps into FilterCriteria.
     */
    @POST("api/customer/getFilterStatus")
    Call<FilterCriteria> getFilterStatus(
            @Header("akey") String akey
    );

    /**
     * Identified by the did header instead of akey, so it can be sent without an akey value.
     */
    @FormUrlEncoded @POST("api/customer/updatePushToken")
    Call<ResponseBody> updatePushToken(
            @Header("did") String did,
            @Field("token") String token
    );

    /**
     * Uses the fully qualified UserProfile from the interest package because the imported
     * UserProfile is a different class with the same simple name; skip and limit are numbers
     * formatted as strings.
     */
    @FormUrlEncoded @POST("api/customer/getInterestSearch")
    Call<List<com.dalnolin.postcard._main.interest.model.UserProfile>> getInterestSearch(
            @Header("akey") String akey,
            @Field("keyword") String keyword,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    /**
     * Unlike updatePushToken, did is sent as a form field here, not a header.
     */
    @FormUrlEncoded @POST("api/customer/joinTrace")
    Call<ResponseBody> joinTrace(
            @Field("did") String did,
            @Field("step") String step
    );


    //-------------------------------------
    // Postcard Data
    //-------------------------------------
    @POST("api/postcard/requestPostcard")
    Call<ResponseBody> requestPostcard(
            @Header("akey") String akey
    );

    /**
     * The whole postcard travels as one string in the postcard field, built by the caller before
     * the call.
     */
    @FormUrlEncoded @POST("api/postcard/send")
    Call<ResponseBody> sendPostcard(
            @Header("akey") String akey,
            @Field("postcard") String data
    );

    @FormUrlEncoded @POST("api/postcard/deletePostcardImages")
    Call<ResponseBody> deletePostcardImages(
            @Header("akey") String akey,
            @Field("tid") String tid
    );

    /**
     * Changes status in bulk by type alone, while changePostcardStatus below targets one record by
     * _id.
     */
    @FormUrlEncoded @POST("api/postcard/changePostcardAllStatus")
    Call<ResponseBody> changePostcardAllStatus(
            @Header("akey") String akey,
            @Field("type") String type
    );

    @FormUrlEncoded @POST("api/postcard/changePostcardStatusV2")
    Call<ResponseBody> changePostcardStatus(
            @Header("akey") String akey,
            @Field("_id") String id,
            @Field("type") String type
    );

    /**
     * Carries both cursor fields (last_id, last_type) and offset fields (skip, limit); any
     * argument passed as null is dropped from the form, so a caller can send only one paging
     * style.
     */
    @FormUrlEncoded @POST("api/postcard/getPostcardListV3")
    Call<List<PostboxMessage>> getPostcardListV3(
            @Header("akey") String akey,
            @Field("fav") String fav,
            @Field("filter") String filter,
            @Field("tid") String tid,
            @Field("last_id") String last_id,
            @Field("last_type") String last_type,
            @Field("limit") String limit,
            @Field("skip") String skip
    );

    /**
     * Offset paging on tid; getPostcardPreviousListV2 below pages the same list by last_id and
     * last_type instead.
     */
    @FormUrlEncoded @POST("api/postcard/getPostcardPreviousList")
    Call<List<PostboxMessage>> getPostcardPreviousList(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    @FormUrlEncoded @POST("api/postcard/getPostcardPreviousListV2")
    Call<List<PostboxMessage>> getPostcardPreviousListV2(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("last_id") String last_id,
            @Field("last_type") String last_type,
            @Field("limit") String limit
    );

    /**
     * Cursor paging only: the next page is asked for with the id and type of the last image
     * already held.
     */
    @FormUrlEncoded @POST("api/postcard/getPostcardImages")
    Call<List<PostcardImage>> getPostcardImages(
            @Header("akey") String akey,
            @Field("last_id") String last_id,
            @Field("last_type") String last_type,
            @Field("limit") String limit
    );

    /**
     * jsonData goes out as data and language as lang; the reply is left raw for the caller to
     * parse.
     */
    @FormUrlEncoded @POST("api/postcard/getTranslate")
    Call<ResponseBody> getTranslate(
            @Header("akey") String akey,
            @Field("data") String jsonData,
            @Field("lang") String language
    );

    //-------------------------------------
    // Note Data
    //-------------------------------------
    @FormUrlEncoded @POST("api/note/getStampList")
    Call<List<SenderProfile>> getStampList(
            @Header("akey") String akey,
            @Field("tid") String tid
    );

    /**
     * Overloaded with the two-argument registVote below; both post to the same path, and Java
     * picks the overload by the number of String arguments.
     */
    @FormUrlEncoded @POST("api/note/registVote")
    Call<ResponseBody> registVote(
            @Header("akey") String akey,
            @Field("text") String pid,
            @Field("pid") String action,
            @Field("tag_id") String tag_id,
            @Field("tag_nick") String tag_nick
    );

    /**
     * Sends the whole vote as one pre-built data string instead of separate fields.
     */
    @FormUrlEncoded @POST("api/note/registVote")
    Call<ResponseBody> registVote(
            @Header("akey") String akey,
            @Field("data") String data
    );

    /**
     * Same five-field form as the longer registVote overload, but posted to the registTalk path.
     */
    @FormUrlEncoded @POST("api/note/registTalk")
    Call<ResponseBody> registTalk(
            @Header("akey") String akey,
            @Field("text") String pid,
            @Field("pid") String action,
            @Field("tag_id") String tag_id,
            @Field("tag_nick") String tag_nick
    );

    @FormUrlEncoded @POST("api/Note/registFeedReply")
    Call<ResponseBody> registFeedReply(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("text") String text
    );

    /**
     * Adds the selection argument under the form name sel to the tid and text sent by
     * registFeedReply.
     */
    @FormUrlEncoded @POST("api/Note/registVoteReply")
    Call<ResponseBody> registVoteReply(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("text") String text,
            @Field("sel") String selection
    );

    /**
     * The meaning of data depends on type; both are posted as strings with tid.
     */
    @FormUrlEncoded @POST("api/note/setNoteAction")
    Call<ResponseBody> setNoteAction(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("type") String type,
            @Field("data") String data
    );

    /**
     * Posts to the V3 path with only pid; deleteFeed and rollbackFeed below take a tid instead.
     */
    @FormUrlEncoded @POST("api/note/registFeedV3")
    Call<ResponseBody> registFeed(
            @Header("akey") String akey,
            @Field("pid") String pid
    );

    @FormUrlEncoded @POST("api/note/deleteFeed")
    Call<ResponseBody> deleteFeed(
            @Header("akey") String akey,
            @Field("tid") String tid
    );

    @FormUrlEncoded @POST("api/note/rollbackFeed")
    Call<ResponseBody> rollbackFeed(
            @Header("akey") String akey,
            @Field("tid") String tid
    );

    /**
     * Returns a single NoteItem for one tid, while the list calls below return List<NoteItem>.
     */
    @FormUrlEncoded @POST("api/note/getFeed")
    Call<NoteItem> getFeed(
            @Header("akey") String akey,
            @Field("tid") String tid
    );

    /**
     * Offset paging; getFeedList below pages by cursor, sending id as last_id and type as
     * last_type plus an extra option field.
     */
    @FormUrlEncoded @POST("api/note/getFeedListV3")
    Call<List<NoteItem>> getFeedListV3(
            @Header("akey") String akey,
            @Field("cid") String cid,
            @Field("filter") String filter,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    @FormUrlEncoded @POST("api/note/getFeedList")
    Call<List<NoteItem>> getFeedList(
            @Header("akey") String akey,
            @Field("cid") String cid,
            @Field("filter") String filter,
            @Field("last_id") String id,
            @Field("last_type") String type,
            @Field("limit") String limit,
            @Field("option") String option
    );

    /**
     * Replies are parsed into FeedItem, not NoteItem, so feed entries and their replies use
     * different models.
     */
    @FormUrlEncoded @POST("api/note/getFeedReply")
    Call<List<FeedItem>> getFeedReply(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    /**
     * Asks about tid only and returns the raw body for the caller to interpret.
     */
    @FormUrlEncoded @POST("api/note/getValidateWriteFeedReply")
    Call<ResponseBody> getValidateWriteFeedReply(
            @Header("akey") String akey,
            @Field("tid") String tid
    );

    @FormUrlEncoded @POST("api/note/getVoteDetail")
    Call<VoteDetail> getVoteDetail(
            @Header("akey") String akey,
            @Field("tid") String tid
    );

    /**
     * Pages the replies of one vote with skip and limit and parses each into VoteSummary, separate
     * from the VoteDetail of getVoteDetail.
     */
    @FormUrlEncoded @POST("api/note/getVoteDetailReply")
    Call<List<VoteSummary>> getVoteDetailReply(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    @FormUrlEncoded @POST("api/note/getVoteList")
    Call<List<NoteTopic>> getVoteList(
            @Header("akey") String akey,
            @Field("filter") String filter,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    /**
     * type selects the history kind for cid; paging is offset based with skip and limit.
     */
    @FormUrlEncoded @POST("api/note/getNoteHisotry")
    Call<List<HistoryItem>> getNoteHisotry(
            @Header("akey") String akey,
            @Field("cid") String cid,
            @Field("type") String type,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    /**
     * Same tid plus type form as setLikeTalk, each posted to its own path.
     */
    @FormUrlEncoded @POST("api/note/setLikeFeed")
    Call<ResponseBody> setLikeFeed(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("type") String type
    );

    @FormUrlEncoded @POST("api/note/getNewbieList")
    Call<List<HistoryItem>> getNewbieList(
            @Header("akey") String akey,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    /**
     * Besides offset paging it sends week and count, all as strings.
     */
    @FormUrlEncoded @POST("api/note/getBestLikeUser")
    Call<List<HistoryItem>> getBestLikeUser(
            @Header("akey") String akey,
            @Field("week") String week,
            @Field("skip") String skip,
            @Field("limit") String limit,
            @Field("count") String count
    );

    /**
     * Takes no arguments and sends no header at all, so it needs no akey.
     */
    @POST("api/note/getHashtagRecommend")
    Call<List<HashtagItem>> getHashtagRecommend();

    /**
     * hashtag and filter narrow the list; a null hashtag is left out of the form.
     */
    @FormUrlEncoded @POST("api/note/getTalkList")
    Call<List<TalkNote>> getTalkList(
            @Header("akey") String akey,
            @Field("hashtag") String hashtag,
            @Field("filter") String filter,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    @FormUrlEncoded @POST("api/note/getHashtagSearchResult")
    Call<List<HashtagItem>> getHashtagSearchResult(
            @Header("akey") String akey,
            @Field("hashtag") String hashtag,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    @FormUrlEncoded @POST("api/note/setLikeTalk")
    Call<ResponseBody> setLikeTalk(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("type") String type
    );

    /**
     * Posts to the V2 path under an unsuffixed method name, with tid and type.
     */
    @FormUrlEncoded @POST("api/note/removeOtherUserNoteActionV2")
    Call<ResponseBody> removeOtherUserNoteAction(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("type") String type
    );


    //-------------------------------------
    // Service Data
    //-------------------------------------
    @FormUrlEncoded @POST("api/app/getVersionCheckV4")
    Call<VersionInfo> getVersionCheck(
            @Field("store_type") String store_type,
            @Field("ver_code") String ver_code
    );

    /**
     * Sends tid, type, data and sel together; any left null are omitted from the form.
     */
    @FormUrlEncoded @POST("api/service/registReport")
    Call<ResponseBody> registReport(
            @Header("akey") String akey,
            @Field("tid") String tid,
            @Field("type") String type,
            @Field("data") String data,
            @Field("sel") String sel
    );

    /**
     * q carries the inquiry text and lock is posted as a string flag.
     */
    @FormUrlEncoded @POST("api/service/registInquiry")
    Call<ResponseBody> registInquiry(
            @Header("akey") String akey,
            @Field("q") String q,
            @Field("lock") String lock
    );

    @FormUrlEncoded @POST("api/service/registFeedback")
    Call<ResponseBody> registFeedback(
            @Header("akey") String akey,
            @Field("data") String data
    );

    /**
     * Returns Notice items, a different model from the NoticeItem list of getLogNoticeList.
     */
    @FormUrlEncoded @POST("api/service/getNoticeList")
    Call<List<Notice>> getNoticeList(
            @Header("akey") String akey,
            @Field("type") String type
    );

    @FormUrlEncoded @POST("api/service/getLogNoticeList")
    Call<List<NoticeItem>> getLogNoticeList(
            @Header("akey") String akey,
            @Field("filter") String filter,
            @Field("skip") String skip,
            @Field("limit") String limit
    );

    /**
     * Empty-body POST carrying only the akey header.
     */
    @POST("api/service/updateReview")
    Call<ResponseBody> updateReview(
            @Header("akey") String akey
    );

    /**
     * Empty-body POST whose reply Gson maps into AdInfo.
     */
    @POST("api/item/getCoconut")
    Call<AdInfo> getCoconut(
            @Header("akey") String akey
    );

    @POST("api/item/getCallingBirdV3")
    Call<ResponseBody> getCallingBird(
            @Header("akey") String akey
    );

    @POST("api/service/checkEventStartV2")
    Call<ResponseBody> checkEventStart(
            @Header("akey") String akey
    );

    @POST("api/customer/getBoostRemainCheck")
    Call<ResponseBody> getBoostRemainCheck(
            @Header("akey") String akey
    );

    /**
     * raw_data is posted under the form name ad_skip, the same field updateDailyCheck uses.
     */
    @FormUrlEncoded @POST("api/item/getRouletteCoconut")
    Call<ResponseBody> getRouletteCoconut(
            @Header("akey") String akey,
            @Field("ad_skip") String raw_data
    );

    /**
     * raw_data is posted under the form name purchase and the reply is parsed into ShopItem, the
     * same type the ad purchase calls return.
     */
    @FormUrlEncoded @POST("api/item/validatedPlayStorePayment")
    Call<ShopItem> validatedPlayStorePayment(
            @Header("akey") String akey,
            @Field("purchase") String raw_data
    );

    @FormUrlEncoded @POST("api/service/updateDailyCheckV3")
    Call<ResponseBody> updateDailyCheck(
            @Header("akey") String akey,
            @Field("ad_skip") String raw_data
    );

    /**
     * No header or body; ServiceFactory.getObjectId calls this and reads _id from the reply.
     */
    @POST("api/App/getObjectID")
    Call<ResponseBody> getObjectID();

}
