// Stand-in for the host's user scope sync: a map naming the region and the request.
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;

public class UserScopeSyncUtil
{
    private static final UserScopeSyncUtil INSTANCE = new UserScopeSyncUtil();

    public static UserScopeSyncUtil getInstance()
    {
        return INSTANCE;
    }

    public HashMap<String, Object> getBVDataForProbe(String regionID, boolean isNewProbe)
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("regionID", regionID);
        data.put("isNewProbe", Boolean.valueOf(isNewProbe));
        return data;
    }
}
