// Stand-in for the host's data dictionary: it has no tables, so a definition only names its table.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;

public class MetaDataUtil
{
    public static TableDefinition getTableDefinitionByName(String tableName)
    {
        if (tableName == null || tableName.length() == 0)
        {
            throw new IllegalArgumentException("No table name given");
        }

        return new TableDefinition(tableName);
    }
}
