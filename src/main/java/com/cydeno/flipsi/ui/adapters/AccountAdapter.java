/*
 * Shows accounts in a RecyclerView backed by a SortedList ordered by first name, with rows
 * identified by account id. Each row shows a name, a network icon taken from typed arrays indexed
 * by network id, and an enabled switch. An account without a first name first shows its network's
 * name. A UserSource for that network then supplies a user, which is cached by account id, and its
 * name is copied into the account with the same uid. The suppressCheck flag, raised for the length
 * of a bind, keeps programmatic switch changes from reaching the check listener and keeps renames
 * from updating the list during the bind. setAccounts merges a new list in one batch.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface AccountCheckListener {
        void onAccountChecked(Account account, boolean checked);
    }

    public interface AccountActionListener {
        void onAccountClick(Account account, View view);

        void onAccountDelete(Account account, View view);
    }

    private final Context context;
    private final SortedList<Account> accounts;
    private AccountCheckListener checkListener;
    private AccountActionListener actionListener;
    private final TypedArray iconsBig;
    private final TypedArray iconsColor;
    /**
     * Shared by every row; true only while onBindViewHolder runs.
     */
    private boolean suppressCheck;
    /**
     * Users fetched for accounts with no first name, keyed by account id; nothing here removes
     * entries.
     */
    private Map<String, User> userCache = new HashMap<>();

    public AccountAdapter(Context context) {
        this.context = context;
        final Resources resources = context.getResources();
        iconsBig = resources.obtainTypedArray(R.array.networkIconBig);
        iconsColor = resources.obtainTypedArray(R.array.networkIconColor);

        // The callback passes inserts, removals, moves and changes to this adapter's notify
        // methods.
        accounts = new SortedList<>(Account.class, new SortedListAdapterCallback<Account>(this) {
            @Override
            public int compare(Account a, Account b) {
                return compareByFirstName(a, b);
            }

            // A null account or name compares as the empty string, so it sorts first. The
            // comparison is case-sensitive: "Zoe" comes before "adam" because 'Z' is 90 and 'a' is
            // 97.
            public int compareByFirstName(Account a, Account b) {
                String name1 = "";
                String name2 = "";
                if (a != null && a.getFirst_name() != null) name1 = a.getFirst_name();
                if (b != null && b.getFirst_name() != null) name2 = b.getFirst_name();
                return name1.compareTo(name2);
            }

            @Override
            public boolean areContentsTheSame(Account oldItem, Account newItem) {
                return sameContent(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(Account item1, Account item2) {
                return sameAccount(item1, item2);
            }

            public boolean sameContent(Account a, Account b) {
                // False whenever the first account lacks a first or last name, even when both
                // accounts lack it, so such rows are always rebound on update.
                return a.getFirst_name() != null && a.getFirst_name().equals(b.getFirst_name()) &&
                        a.getLast_name() != null && a.getLast_name().equals(b.getLast_name()) &&
                        a.isEnabled() == b.isEnabled();
            }

            public boolean sameAccount(Account a, Account b) {
                return a.getAccId().equals(b.getAccId());
            }
        });
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item, parent, false);
        return new AccountViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final AccountViewHolder vh = (AccountViewHolder) holder;
        final Account account = accounts.get(position);

        // Raised so setChecked below and any in-bind rename stay silent.
        suppressCheck = true;
        bindName(account, vh.name);
        bindIcon(account.getNetworkId(), vh.icon);
        vh.enabledSwitch.setChecked(account.isEnabled());
        // Stores the position at bind time; it goes stale once items move.
        vh.enabledSwitch.setTag(Integer.valueOf(position));
        vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
        suppressCheck = false;
    }

    private void bindName(final Account account, TextView tv) {
        String firstName = account.getFirst_name();
        if (firstName != null) {
            String lastName = account.getLast_name();
            // A null last name leaves just the first name.
            if (lastName!=null) firstName += " " + lastName;
            tv.setText(firstName);
        } else {
            final String accId = account.getAccId();
            final User user = userCache.get(accId);
            if (user == null) {
                // Network name is shown as a placeholder until a user arrives. A row rebound
                // before the first result starts another load.
                tv.setText(NetworkManager.getNetworkName(account.getNetworkId(), context));
                final UserSource userSource = UserSource.create(account.getNetworkId(), context.getApplicationContext());
                if (userSource != null) {
                    userSource.loadUsers(new UserSource.UserListCallback() {
                        @Override
                        public void onUsersLoaded(List<User> userList) {
                            // Only the first user of the result is used; an empty or null list
                            // leaves the placeholder.
                            if (userList != null && userList.size() > 0) {
                                User user = userList.get(0);
                                userCache.put(accId, user);
                                applyUser(user);
                            }
                        }
                    });
                }
            } else {
                // Applied after this bind, so the list can move the renamed account to its sorted
                // place. A user with no name at all would rename nothing and only rebind the row.
                tv.post(new Runnable() {
                    @Override
                    public void run() {
                        if (user.getName() != null) applyUser(user);
                    }
                });
            }
        }
    }

    private void applyUser(final User user) {
        for (int i=0; i<accounts.size(); i++) {
            Account account = accounts.get(i);
            // Matches by uid, not account id, and renames only the first match.
            if (!account.getUid().equals(user.getUid())) continue;
            String firstName = user.getFirstName();
            // A non-empty first name sets both name parts. Otherwise the full name goes into the
            // first name and the last name is kept.
            if (firstName != null && !firstName.isEmpty()) {
                account.setFirst_name(user.getFirstName());
                account.setLast_name(user.getLastName());
            } else {
                account.setFirst_name(user.getName());
            }
            // During a bind the account is changed in place without notifying, so the list is
            // neither re-sorted nor rebound for this change.
            if (!suppressCheck) accounts.updateItemAt(i, account);
            break;
        }
    }

    private void bindIcon(int network, ImageView icon) {
        // The network id indexes both arrays; a missing entry falls back to a default icon and to
        // color 0.
        icon.setImageResource(iconsBig.getResourceId(network, R.drawable.net_ico_vk));
        final LayerDrawable background = (LayerDrawable) icon.getBackground();
        // The icon's background must be a LayerDrawable holding a GradientDrawable layer with this
        // id, or the casts throw.
        final GradientDrawable shape = (GradientDrawable) background.findDrawableByLayerId(R.id.shape_net_bg);
        shape.setColor(iconsColor.getColor(network, 0));
    }

    @Override public int getItemCount() {
        return accounts.size();
    }

    public void setAccountCheckListener(AccountCheckListener l) {
        this.checkListener = l;
    }

    public void setActionListener(AccountActionListener l) {
        this.actionListener = l;
    }

    public void setAccounts(ArrayList<Account> accounts) {
        this.accounts.beginBatchedUpdates();
        //remove items that are nowhere to be found in the new data
        for (int i = this.accounts.size() - 1; i >= 0; i--) {
            final Account model = this.accounts.get(i);
            if (!accounts.contains(model)) {
                this.accounts.removeItemAt(i);
            }
        }
        //now update items that are still in the data and add new ones
        for (final Account mAccount : accounts) {
            int index = -1;
            // Linear search by account id per incoming item, so the merge costs old size times new
            // size.
            for (int j = 0; j < this.accounts.size(); j++) {
                Account account = this.accounts.get(j);
                if (mAccount.getAccId().equals(account.getAccId())) {
                    index = j;
                    break;
                }
            }
            if (index != -1) {
                // Replacing an item re-sorts it if its first name changed.
                this.accounts.updateItemAt(index, mAccount);
            } else {
                this.accounts.add(mAccount);
            }
        }
        this.accounts.endBatchedUpdates();
    }

    public ArrayList<Integer> getNetworkIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i=0; i<accounts.size(); i++) {
            // Ids come in sorted order, and duplicates are kept.
            ids.add(accounts.get(i).getNetworkId());
        }
        return ids;
    }

    class AccountViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;
        public final Switch enabledSwitch;
        public final View deleteButton;

        public AccountViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.ivIcon);
            this.name = (TextView) itemView.findViewById(R.id.tvName);
            this.enabledSwitch = (Switch) itemView.findViewById(R.id.swSwitch);
            this.deleteButton = itemView.findViewById(R.id.ivDel);

            itemView.setClickable(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time so it follows moves; it is NO_POSITION
                    // while the row is being removed or rebound.
                    if (actionListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        actionListener.onAccountClick(accounts.get(getAdapterPosition()), view);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        actionListener.onAccountDelete(accounts.get(getAdapterPosition()), v);
                }
            });

            enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Ignores checks made by onBindViewHolder.
                    if (!suppressCheck) {
                        final int position = getAdapterPosition();
                        if (AccountAdapter.this.checkListener != null && position != RecyclerView.NO_POSITION) {
                            AccountAdapter.this.checkListener.onAccountChecked(accounts.get(position), checked);
                        }
                    }
                }
            });
        }
    }
}
