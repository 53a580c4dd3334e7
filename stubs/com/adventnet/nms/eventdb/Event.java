// Stand-in for the host server's event bean.
package com.adventnet.nms.eventdb;

public class Event
{
    private String source;
    private String displayName;
    private String category;
    private String entity;
    private String text;
    private String alarmCode;
    private String eventType;
    private int severity;

    public void setSource(String source)
    {
        this.source = source;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setEntity(String entity)
    {
        this.entity = entity;
    }

    public String getEntity()
    {
        return entity;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public void setAlarmCode(String alarmCode)
    {
        this.alarmCode = alarmCode;
    }

    public void setEventType(String eventType)
    {
        this.eventType = eventType;
    }

    public void setSeverity(int severity)
    {
        this.severity = severity;
    }

    public int getSeverity()
    {
        return severity;
    }
}
