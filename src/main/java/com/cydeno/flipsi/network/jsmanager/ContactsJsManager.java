/*
 * Supplies user lists and friend actions for one network id by sending requests through the shared
 * FlipsiWebSManager and answering through UserListCallback or StringCallback. Loading users by id
 * first makes sure the socket service is running, registering the stored account when it had to
 * start the service. It then reads cached users and falls back to a UserInfoRequest whose results
 * are saved before being reported. For network id 0, online users come from the device phone book:
 * numbers are normalized with libphonenumber and sent as an OnlinePhonesRequest whose result is
 * cached under "friends_" plus the network id, the key EventsJsManager also reads for birthdays.
 * Friend add and remove requests update the locally stored friend status on success.
 */
package com.cydeno.flipsi.network.jsmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.AccountAddRequest;
import com.cydeno.flipsi.network.requests.FriendAddRequest;
import com.cydeno.flipsi.network.requests.FriendRemoveRequest;
import com.cydeno.flipsi.network.requests.OnlinePhonesRequest;
import com.cydeno.flipsi.network.requests.UserInfoRequest;
import com.cydeno.flipsi.network.results.AddUserResult;
import com.cydeno.flipsi.network.results.DelUserResult;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.network.results.UserInfoResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.persistence.exception.CacheException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactsJsManager extends UserSource {

    /**
     * Network this source serves; it is passed to every request and used to pick the stored
     * account, and 0 takes separate branches in loadUsers and loadOnlineUsers.
     */
    private int networkId;
    private FlipsiWebSManager networkManager;
    public ContactsJsManager(int networkId,Context context) {
        super(context);
        this.networkId = networkId;
        networkManager = FlipsiWebSManager.getInstance(context);

    }

    @Override public void loadUsers(final UserListCallback callback) {
         // The account lookup is asynchronous, so the work happens later inside onAccountResult.
         AccountStorage.getInstance(context).getAccountByNetIdAsync(networkId,new AccountStorage.AccountCallback() {
             @Override
             public void onAccountResult(Account account) {
                 // For a non-zero network the own user is fetched by the account's uid through the
                 // same service, cache and network path as any id list; for network 0 the user is
                 // built locally from the account's first name and image, with no request.
                 if(networkId!=0) {
                     ArrayList<String> ids = new ArrayList<String>();
                     ids.add(account.getUid());
                     loadUsersByIds(ids,true,callback);
                 }else{
                     User user = new User();
                     user.setNickName(account.getFirst_name());
                     user.setNetworkId(networkId);
                     user.setPhotoUrl(account.getImage());
                     ArrayList<User> arr = new ArrayList<User>();
                     arr.add(user);
                     callback.onUsersLoaded(arr);
                 }
             }
         });
    }

    @Override public void loadUsersByIds(final List<String> ids,final boolean getFromCache,final UserListCallback callback) {

        // When the service is not running it is started here, and the stored account must be
        // registered with an AccountAddRequest before any user request; the fetch is then told to
        // stop the service once it reports, while an already running service is left running.
        if(!networkManager.isServiceRunning()){
            networkManager.startService();
            Account acc = AccountStorage.getInstance(context).getAccountByNetId(networkId);
            // A missing or disabled account ends the call: the callback gets null and the service
            // just started is stopped again.
            if(acc!=null && acc.isEnabled()) {
                AccountAddRequest request = new AccountAddRequest(acc.getAccId(), networkId,acc.getAuth_string());
                networkManager.execute(request, new RequestCallback() {
                    @Override public void onRequestSuccess(Object result) {
                        handleAccountAdd((Result) result);
                    }

                    // A registration failure reports null and stops the service started above.
                    @Override public void onRequestFailure(ServiceException exception) {
                        callback.onUsersLoaded(null);
                        networkManager.stopService();
                    }

                    // The add result's content is not inspected; any success goes on to the fetch
                    // with stopService true.
                    public void handleAccountAdd(Result result) {
                        fetchUsers(ids,getFromCache,callback,true);
                    }
                });
            }else{
                callback.onUsersLoaded(null);
                networkManager.stopService();
            }
        }else {
            fetchUsers(ids,getFromCache,callback,false);
        }

    }


    /**
     * Resolves users for the ids, preferring cached copies when getFromCache is set; stopService
     * is handed down so that whichever branch reports last also stops the socket service.
     */
    public void fetchUsers(final List<String> ids,final boolean getFromCache,final UserListCallback callback,final boolean stopService ){
        LogUtils.log("ContactsJSManager getUsersInfo1");
        if(getFromCache) {
            new AsyncTask<Void, Void, List<User>>() {
                @Override protected List<User> doInBackground(Void... params) {
                    LogUtils.log("ContactsJSManager getUsersInfo2");
                    return networkManager.getUsersByIds(ids, networkId,null);
                }

                @Override protected void onPostExecute(List<User> users) {
                    // The cache counts only when it returns exactly one user per id; e.g. 3 ids
                    // with 2 cached users go to the network for all 3, and a null list does as
                    // well.
                    if(users!=null && users.size()==ids.size()) {
                        LogUtils.log("ContactsJSManager getUsersInfo3");
                        callback.onUsersLoaded(users);
                        if(stopService){
                            networkManager.stopService();
                        }
                    }else{
                        LogUtils.log("ContactsJSManager getUsersInfo4");
                        fetchUsersFromNet(ids,callback,stopService);
                    }
                }
            }.execute();
        }else{
            fetchUsersFromNet(ids,callback,stopService);
        }
    }

    /**
     * Asks the server for the ids; on failure the callback gets null and the service is stopped if
     * requested.
     */
    protected void fetchUsersFromNet(final List<String> ids,final UserListCallback callback,final boolean stopService){
        LogUtils.log("ContactsJSManager getUsersInfoFromNet1");
        UserInfoRequest request = new UserInfoRequest(ids, networkId, context);
        networkManager.execute(request, new RequestCallback() {
            @Override public void onRequestSuccess(Object result) {
                handleUserInfo((UserInfoResult) result);
            }

            @Override public void onRequestFailure(ServiceException exception) {
                LogUtils.log("ContactsJSManager getUsersInfoFromNet3");
                callback.onUsersLoaded(null);
                if(stopService){
                    networkManager.stopService();
                }
            }

            public void handleUserInfo(UserInfoResult result) {

                final ArrayList<User> users = new ArrayList<User>();

                // The result carries either one user or a list, and the single user wins when
                // present; a null result yields an empty list.
                if (result != null) {
                    if (result.getUser() != null) {
                        users.add(result.getUser());
                    } else {
                        users.addAll(result.getUsers());
                    }
                }
                LogUtils.log("ContactsJSManager getUsersInfoFromNet2");
                // Users are saved first, and the callback fires only from the save's completion
                // handler, so callers that read storage after being called back find the users
                // there; the service stop follows the callback.
                networkManager.saveObjects(users, User.class, new Handler.Callback() {
                    @Override public boolean handleMessage(Message msg) {
                        callback.onUsersLoaded(users);
                        if(stopService){
                            networkManager.stopService();
                        }
                        return false;
                    }
                });
            }
        });

    }

    /**
     * Only network 0 is handled; for any other id the method returns without calling the callback.
     */
    @Override public void loadOnlineUsers(final UserListCallback callback) {


        if(networkId == 0) {
            new AsyncTask<Void, Void, HashSet<String>>() {
                @Override protected HashSet<String> doInBackground(Void... nul) {
                    try {

                      // If friends for this network are cached within the 60000L limit, the phone
                      // book scan and the request are skipped; returning null leads onPostExecute
                      // to report an empty list. A CacheException is only printed, and the scan
                      // goes on.
                      if(networkManager.isInCache(FriendsResult.class, "friends_" + networkId,60000L)){

                          LogUtils.log("ContactsJSManager getFriends DATA IN CACHE");

                          return null;
                      }

                    } catch (CacheException e) {
                        e.printStackTrace();
                    }

                    ContentResolver cr = context.getContentResolver();

                    // Only the phone number column is read, and the query itself filters out rows
                    // without a number.
                    String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, };
                    String SELECTION = ContactsContract.CommonDataKinds.Phone.NUMBER+" IS NOT NULL";
                    Cursor people = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, SELECTION, null, null);


                    HashSet<String> phones = new HashSet<String>();

                    if(people!=null && people.getCount()>0) {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                        // iso stays empty unless the SIM is ready; a ready SIM's upper-cased
                        // country code then serves as the default region for numbers written
                        // without a plus sign.
                        String iso = "";

                        if(tMgr!=null && tMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                            iso = tMgr.getSimCountryIso().toUpperCase();
                        }

                        people.moveToFirst();

                        do {
                            String number = people.getString(0);

                            // Without a region, a number lacking a leading plus cannot be placed
                            // in a country, so it is skipped; in a do-while, continue still
                            // advances the cursor through the loop condition.
                            if(!number.startsWith("+") && iso.isEmpty()){
                                continue;
                            }

                            Phonenumber.PhoneNumber phoneNumber = null;

                            // A number that fails to parse is printed and then dropped, because
                            // phoneNumber stays null.
                            try {
                                phoneNumber = phoneUtil.parse(number, iso);


                            } catch (NumberParseException e) {
                                e.printStackTrace();
                            }

                            String parsedNumber  = null;

                            if(phoneNumber!=null){
                                // Joins country code and national number, and the plus is stripped
                                // below, so the set holds digit-only international numbers: e.g.
                                // country code 44 with national number 2079460000 becomes
                                // "442079460000". The HashSet merges contacts that share a number.
                                parsedNumber  = "+"+phoneNumber.getCountryCode()+phoneNumber.getNationalNumber();
                            }

                            if(parsedNumber!=null) {
                                parsedNumber = parsedNumber.substring(1);
                                phones.add(parsedNumber);
                            }
                        } while (people.moveToNext());
                        people.close();
                    }

                    // fixed number that is always sent along with the contacts
                    phones.add("15550100100");

                    return phones;
                }

                @Override protected void onPostExecute(HashSet<String> stringHashSet) {
                    super.onPostExecute(stringHashSet);

                    if(stringHashSet!=null && stringHashSet.size()>0){


                        OnlinePhonesRequest request = new OnlinePhonesRequest(stringHashSet, networkId,context);
                        // The result is stored under "friends_" plus networkId, the key checked in
                        // doInBackground, with -1L as the cache argument.
                        networkManager.execute(request,"friends_" + networkId,-1L, new RequestCallback(){

                            @Override public void onRequestSuccess(Object object) {
                                handleFriends((FriendsResult) object);
                            }

                            // Failure is routed through handleFriends(null), so both outcomes
                            // report from one place and null reaches the callback.
                            @Override public void onRequestFailure(ServiceException exception) {
                                handleFriends(null);
                            }


                            public void handleFriends(FriendsResult result) {

                                if (result != null) {
                                    LogUtils.log("ContactsJSManager getFriends onRequestSuccess");

                                    // The friends list is copied into a new ArrayList before it is
                                    // handed to the callback.
                                    callback.onUsersLoaded(new ArrayList<User>(result.getFriendsList()));

                                } else {
                                    LogUtils.log("ContactsJSManager getFriends onRequestFailure");

                                    callback.onUsersLoaded(null);
                                }
                            }

                        });

                    }else{
                        callback.onUsersLoaded(new ArrayList<User>());
                    }

                }
            }.execute();

        }

    }

    /**
     * Searches the server with the query text, saves what comes back and reports it after the
     * save; failure reports null. Only the result's single user is taken, not its list.
     */
    @Override public void searchUsers(final String query, final UserListCallback callback) {


        final FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);
        UserInfoRequest request = new UserInfoRequest(query, networkId, context);


        manager.execute(request, new RequestCallback() {
            @Override public void onRequestSuccess(Object result) {
                handleUserInfo((UserInfoResult) result);
            }

            @Override public void onRequestFailure(ServiceException exception) {
                callback.onUsersLoaded(null);
            }

            public void handleUserInfo(UserInfoResult result) {
                final ArrayList<User> users = new ArrayList<User>();

                if (result != null) {
                    users.add(result.getUser());
                }

                manager.saveObjects(users, User.class, new Handler.Callback() {
                    @Override public boolean handleMessage(Message msg) {
                        callback.onUsersLoaded(users);
                        return false;
                    }
                });
            }
        });


    }

    /**
     * Sends a friend-add request for userId with the given key. A non-null result marks the user
     * IS_FRIEND in local data and reports a string holding the server's result code. A failure or
     * a null result reports "error".
     */
    @Override public void resolveUserWithKey(final String userId, final String key, final StringCallback callback) {

        final FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);
        FriendAddRequest request = new FriendAddRequest(userId,key,networkId,context);
        manager.execute(request,new RequestCallback() {
            @Override public void onRequestSuccess(Object result) {
                handleAddUser((AddUserResult)result);
            }

            @Override public void onRequestFailure(ServiceException exception) {
                callback.onResult("error");
            }

            public void handleAddUser(AddUserResult result){
                if(result!=null){
                    manager.setUserFriendStatus(userId, networkId, User.IS_FRIEND);
                    callback.onResult("Sucess code "+result.getResultCode());
                }else
                    callback.onResult("error");
            }
        });
    }

    /**
     * Mirrors resolveUserWithKey with a FriendRemoveRequest; success sets the user to NO_FRIEND
     * locally.
     */
    @Override
    public void resolveUser(final String userId,final StringCallback callback) {

        final FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);
        FriendRemoveRequest request = new FriendRemoveRequest(userId,networkId,context);
        manager.execute(request,new RequestCallback() {
            @Override public void onRequestSuccess(Object result) {
                handleDelUser((DelUserResult)result);
            }

            @Override public void onRequestFailure(ServiceException exception) {
                callback.onResult("error");
            }

            public void handleDelUser(DelUserResult result){
                if(result!=null){
                    manager.setUserFriendStatus(userId, networkId, User.NO_FRIEND);
                    callback.onResult("Sucess code "+result.getResultCode());
                }else
                    callback.onResult("error");
            }
        });


    }
}
