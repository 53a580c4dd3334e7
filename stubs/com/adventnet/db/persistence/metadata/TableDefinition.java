// Stand-in for the host's data dictionary entry of a table: names the table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class TableDefinition implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String tableName;

    public TableDefinition(String tableName)
    {
        this.tableName = tableName;
    }
}
