/*
 * Stores Account rows through the ORMLite helper from FlipsiWebSManager. It offers synchronous
 * lookups by net_id or acc_id, a listing with an optional enabled filter, save and delete, and a
 * merge update that copies field by field. Thread- and AsyncTask-based wrappers reuse the
 * synchronous reads and hand each result back through a callback on the caller's thread.
 * checkAccounts loads the enabled accounts in the background, sends one AccountOnlineRequest per
 * qualifying account and reports through CountCallback once the responses add up. Every database
 * method catches SQLException, prints it and returns false, null, an empty list or the input
 * account instead of throwing.
 */
package com.cydeno.flipsi.data;

import android.content.Context;
import android.os.Handler;

import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.AccountOnlineRequest;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Ability;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.cydeno.robowebs.persistence.ormlite.OrmLiteDatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccountStorage {

    /**
     * Created by the first getInstance call. The context from that first call is kept for good, so
     * the contexts passed to later getInstance calls are ignored.
     */
    private static AccountStorage instance;
    private Context context;

    /**
     * The constructor is public, so callers can also build their own instances. These still reach
     * the same database through FlipsiWebSManager.
     */
    public AccountStorage(Context context) {
        this.context = context;
    }

    public static synchronized AccountStorage getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStorage(context);
        }
        return instance;
    }

    /**
     * Static, so it needs no instance; the context is used only to reach the database helper.
     * Returns true only when createOrUpdate finished without an SQLException.
     */
    public static boolean saveAccount(Account account, Context context){
        OrmLiteDatabaseHelper dbHelper = FlipsiWebSManager.getInstance(context).getDbHelper();
        boolean result = false;
        try {
            // Creates the table on demand so that the first save on a fresh database succeeds. The
            // read methods below check isTableExists instead and return nothing when the table is
            // missing.
            TableUtils.createTableIfNotExists(dbHelper.getConnectionSource(), Account.class);
            Dao accountDao = (Dao)dbHelper.getDao(Account.class);
            // createOrUpdate inserts when no row has this account's id; otherwise it overwrites
            // that row with the object's current values.
            accountDao.createOrUpdate(account);
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first row whose net_id column equals netId. Returns null when the table is
     * missing, no row matches or the query throws.
     */
    public Account getAccountByNetId(int netId) {
        OrmLiteDatabaseHelper dbHelper = FlipsiWebSManager.getInstance(context).getDbHelper();
        try {
            Dao dao = dbHelper.getDao(Account.class);
            // Checked first so that a database that has never saved an account yields null rather
            // than a query on a missing table.
            if (dao.isTableExists()) {
                QueryBuilder qb = dao.queryBuilder();
                Where where = qb.where();
                where.eq("net_id", netId);
                return (Account)qb.queryForFirst();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like getAccountByNetId but matches on the acc_id column. It returns the first hit or
     * null.
     */
    public Account getAccountByAccId(String accId) {
        OrmLiteDatabaseHelper dbHelper = FlipsiWebSManager.getInstance(context).getDbHelper();
        try {
            Dao dao = dbHelper.getDao(Account.class);
            if (dao.isTableExists()) {
                QueryBuilder qb = dao.queryBuilder();
                Where where = qb.where();
                where.eq("acc_id", accId);
                return (Account) qb.queryForFirst();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null account returns false without touching the database. Otherwise the row is deleted by
     * the account's id, and the result is true unless an SQLException occurs.
     */
    public static boolean deleteAccount(Account account, Context context) {
        boolean result = false;
        if (account != null) {
            OrmLiteDatabaseHelper dbHelper = FlipsiWebSManager.getInstance(context).getDbHelper();
            try {
                Dao accountDao = (Dao) dbHelper.getDao(Account.class);
                accountDao.delete(account);
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return  result;
    }

    /**
     * With onlyEnabled, only rows whose is_enabled column is true are returned; otherwise all rows
     * are. The result is never null: a missing table or a failed query gives an empty list.
     */
    public ArrayList<Account> getAccounts(boolean onlyEnabled) {
        OrmLiteDatabaseHelper dbHelper = FlipsiWebSManager.getInstance(context).getDbHelper();
        List accounts = null;
        try {
            Dao accountDao = (Dao)dbHelper.getDao(Account.class);
            if(accountDao.isTableExists()) {
                QueryBuilder qb = accountDao.queryBuilder();
                if(onlyEnabled) {
                    qb.where().eq("is_enabled", Boolean.valueOf(true));
                }
                accounts = qb.query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            accounts = null;
        }
        // Copies the query result into a new ArrayList, or creates an empty one, so callers always
        // get a mutable list they own.
        return accounts != null?new ArrayList(accounts):new ArrayList();
    }


    /**
     * Loads the enabled accounts off the main thread, then sends one AccountOnlineRequest for
     * netId per account whose network passes Ability.hideStatus. The callback gets netId once
     * every account is accounted for and all responses succeeded. It gets -1 on each failure.
     */
    public void checkAccounts(final int netId, final AccountStorage.CountCallback callback) {
        final FlipsiWebSManager networkManager = FlipsiWebSManager.getInstance(context);
        new android.os.AsyncTask<Void, Void, ArrayList<Account>>(){

            // Shared by every request callback created in one run. responseCount counts accounts
            // that are skipped or answered. allSent turns false after any failure.
            int responseCount;
            boolean allSent;
            @Override
            protected ArrayList<Account> doInBackground(Void... params) {
                return loadEnabledAccounts(params);
            }

            @Override
            protected void onPostExecute(ArrayList<Account> accounts) {
                handleAccounts(accounts);
            }

            protected ArrayList<Account> loadEnabledAccounts(Void... params) {
                return getAccounts(true);
            }

            protected void handleAccounts(ArrayList<Account> accounts) {
                super.onPostExecute(accounts);
                // The number of answers needed before success is reported. Accounts that are
                // skipped count toward it as well as those with a request.
                final int total = accounts.size();
                if (total > 0) {
                    responseCount = 0;
                    allSent = true;
                    for (Account account : accounts) {
                        // Accounts whose network id does not pass Ability.hideStatus get no
                        // request. They are counted straight away, so total can still be reached.
                        if (!Ability.hideStatus(account.getNetworkId())) {
                            responseCount++;
                            continue;
                        }
                        AccountOnlineRequest accountOnlineRequest = new AccountOnlineRequest(account.getAccId(), netId);
                        // Each request carries the account's acc_id together with the netId passed
                        // to checkAccounts.
                        networkManager.execute(accountOnlineRequest, new RequestCallback() {
                            @Override
                            public void onRequestSuccess(Object response) {
                                Result result = (Result) response;
                                handleResult(result);
                            }

                            void handleResult(Result result) {
                                // Example: three enabled accounts with one skipped. responseCount
                                // starts at 1, the first success makes it 2 and the second makes
                                // it 3, which equals total, so onCounted(netId) fires. The
                                // callback is checked only here, after a success.
                                responseCount++;
                                if (allSent && responseCount == total && callback != null) {
                                    callback.onCounted(netId);
                                }
                            }

                            @Override
                            public void onRequestFailure(ServiceException error) {
                                // Once any request fails, later successes can no longer report
                                // completion, because allSent guards the completion check. Each
                                // failure reports -1 on its own.
                                allSent = false;
                                if (callback != null) {
                                    callback.onCounted(-1);
                                }
                            }
                        });
                    }
                }
            }
        }.execute();
    }

    /**
     * Used by checkAccounts: it receives netId when every account has been accounted for with no
     * failure, and -1 for each failed request.
     */
    public interface CountCallback {
        void onCounted(int count);
    }

    /**
     * Receives a single lookup result, which may be null when no row matched or the query failed.
     */
    public interface AccountCallback {
        void onAccountResult(Account account);
    }

    /**
     * Receives the list from getAccounts, which is never null.
     */
    public interface AccountsCallback {
        void onAccountsLoaded(ArrayList<Account> account);
    }

    /**
     * Receives the merged stored account, or the input account when it was newly created or the
     * update failed.
     */
    public interface AccountUpdateCallback {
        void onAccountUpdated(Account account);
    }

    /**
     * Runs getAccountByNetId on a new thread named "GetAccount" and posts the result back through
     * a Handler.
     */
    public void getAccountByNetIdAsync(final int netId, final AccountCallback callback) {
        // new Handler() binds to the calling thread's Looper. The method must therefore be called
        // from a thread that has one, such as the main thread, and the callback runs on that
        // thread.
        final Handler handler = new Handler();
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                final Account account = getAccountByNetId(netId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is called without a null check, so it must not be null. It
                        // may receive a null account.
                        callback.onAccountResult(account);
                    }
                });
            }
        }, "GetAccount");
        thread.start();
    }

    /**
     * Does the same as getAccountByNetIdAsync but looks up by acc_id. It has the same Looper
     * requirement and the same non-null callback rule.
     */
    public void getAccountByAccIdAsync(final String accId, final AccountCallback callback) {
        final Handler handler = new Handler();
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                final Account account = getAccountByAccId(accId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAccountResult(account);
                    }
                });
            }
        }, "GetAccount");
        thread.start();
    }

    /**
     * Runs getAccounts on a thread named "GetAllAccounts" and delivers the list on the caller's
     * Looper thread. The callback must not be null.
     */
    public void getAccountsAsync(final boolean onlyEnabled, final AccountsCallback callback) {
        final Handler handler = new Handler();
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                final ArrayList<Account> accounts = getAccounts(onlyEnabled);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAccountsLoaded(accounts);
                    }
                });
            }
        }, "GetAllAccounts");
        thread.start();
    }

    /**
     * Merges the given account into the stored row with the same acc_id, or inserts it when there
     * is none, on an AsyncTask worker thread. The result is then passed to the optional callback
     * on the main thread. The account must be non-null because its acc_id is read.
     */
    public void updateAccountAsync(final Account account, final AccountUpdateCallback callback) {
        new android.os.AsyncTask<Void, Void, Account>() {
            @Override
            protected Account doInBackground(Void... voids) {
                return updateInBackground(voids);
            }

            protected Account updateInBackground(Void... voids) {
                OrmLiteDatabaseHelper dbHelper = FlipsiWebSManager.getInstance(context).getDbHelper();
                // Starts as the input account, so the insert path, and a failure before the merge
                // result is assigned, both return the caller's object.
                Account result = account;
                try {
                    // Creates the table if needed so that the lookup below does not fail on a
                    // fresh database.
                    TableUtils.createTableIfNotExists(dbHelper.getConnectionSource(), Account.class);
                    Dao accountDao = (Dao) dbHelper.getDao(Account.class);
                    // The stored row is found by acc_id rather than by the base id, so an input
                    // account with no base id can still be merged.
                    Account storedAccount = (Account) accountDao.queryBuilder().where().eq("acc_id", account.getAccId()).queryForFirst();
                    if(storedAccount != null) {
                        // Merge rule: a null field in the input means leave the stored value
                        // alone. This path can therefore set fields but never clear them back to
                        // null.
                        if (account.isEnabled() != null) {
                            storedAccount.setEnabled(account.isEnabled());
                        }
                        if (account.isVip() != null) {
                            storedAccount.setVip(account.isVip());
                        }
                        if (account.getAccess_token() != null) {
                            storedAccount.setAccess_token(account.getAccess_token());
                        }
                        if (account.getAuth_string() != null) {
                            storedAccount.setAuth_string(account.getAuth_string());
                        }
                        if (account.getEmail() != null) {
                            storedAccount.setEmail(account.getEmail());
                        }
                        // expires_in is a primitive, so 0 plays the role of not set. For example,
                        // an input with expires_in 0 keeps whatever expiry is stored.
                        if (account.getExpires_in() != 0) {
                            storedAccount.setExpires_in(account.getExpires_in());
                        }
                        if (account.getFirst_name() != null) {
                            storedAccount.setFirst_name(account.getFirst_name());
                        }
                        if (account.getImage() != null) {
                            storedAccount.setImage(account.getImage());
                        }
                        if (account.getLast_name() != null) {
                            storedAccount.setLast_name(account.getLast_name());
                        }
                        if (account.getPass() != null) {
                            storedAccount.setPass(account.getPass());
                        }
                        if (account.getPhone() != null) {
                            storedAccount.setPhone(account.getPhone());
                        }
                        if (account.getSession_handle() != null) {
                            storedAccount.setSession_handle(account.getSession_handle());
                        }
                    if (account.getToken_secret() != null) {
                        storedAccount.setToken_secret(account.getToken_secret());
                    }
                        if (account.getUid() != null) {
                            storedAccount.setUid(account.getUid());
                        }
                        // The merged record goes to updateId with its own current base id. Only
                        // after this call returns is it taken as the result.
                        accountDao.updateId(storedAccount, storedAccount.getBaseId());
                        result = storedAccount;
                    } else {
                        // No stored row has this acc_id, so the input account is inserted as given
                        // and returned.
                        accountDao.create(account);
                    }
                } catch (SQLException e) {
                    // The exception is only printed. The callback still fires with whatever result
                    // held at that point.
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Account account) {
                onUpdated(account);
            }

            protected void onUpdated(Account account) {
                super.onPostExecute(account);
                // The callback is optional here, unlike the Thread-based lookups.
                if (callback != null) {
                    callback.onAccountUpdated(account);
                }
            }
        }.execute();
    }


}
