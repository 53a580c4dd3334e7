// Stand-in for the host server's event manager: keeps the last severity per entity in memory.
package com.adventnet.nms.eventdb;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Hashtable;

public class EventMgr
{
    public static EventMgr emgr = new EventMgr();

    private final Hashtable severities = new Hashtable();

    public void addEvent(Event event)
    {
        severities.put(event.getEntity(), Integer.valueOf(event.getSeverity()));
        OpManagerLogger.DISTOUT.log("Event " + event.getEntity() + " severity " + event.getSeverity() + " :: " + event.getText(), 1);
    }

    /**
     * 5 (clear) when the entity has had no event.
     */
    public Integer getPreviousAlarmSeverity(String entity)
    {
        Integer severity = (Integer)severities.get(entity);
        return (severity == null) ? Integer.valueOf(5) : severity;
    }
}
