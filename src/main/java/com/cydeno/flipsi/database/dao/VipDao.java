/*
 * Brings each network's stored VIP rows into line with a supplied list. For each network, rows no
 * longer in the list are deleted, new entries are inserted and entries present in both are left
 * untouched. Matching uses List.removeAll, so it relies on Vip's equals.
 */
package com.cydeno.flipsi.database.dao;

import android.util.SparseArray;

import com.cydeno.flipsi.objects.Vip;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VipDao extends BaseDaoImpl<Vip, Integer> {

    public VipDao(ConnectionSource connectionSource, Class<Vip> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Only the network ids that are keys of newVips are touched. A key mapped to an empty list
     * deletes all of that network's rows. The lists inside newVips are changed in place, because
     * after the call each one holds only the entries that were created.
     */
    public void createOrDelete(SparseArray<ArrayList<Vip>> newVips) throws SQLException {
        for (int i = 0; i < newVips.size(); i++) {
            int nid = newVips.keyAt(i);
            ArrayList<Vip> vips = newVips.get(nid);
            List<Vip> currentVips = queryForEq("network_id", nid);
            // Copying first keeps currentVips intact for the second diff below.
            ArrayList<Vip> deleteVips = new ArrayList<>(currentVips);
            deleteVips.removeAll(vips);
            if (deleteVips.size() > 0) {
                delete(deleteVips);
            }
            // Must run after the delete set is computed: removing current rows from vips leaves
            // just the entries that are not yet stored.
            vips.removeAll(currentVips);
            for (Vip vip : vips) {
                create(vip);
            }
        }
    }
}
