/*
 * Checks the reply to a TableName request. It must carry a TableDefinition as object data, the
 * table name in user properties and the request's notification type, 19. An empty name gets null,
 * and nothing is left buffered.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableDefinitionTest
{
    @Test
    void answerTableDefinition() throws Exception
    {
        SPPRegionalCommAPI api = BackEnd.start();

        DataObject reply = api.transferDataToNOC(BackEnd.frame("<Element TableName='Alerts'/>", "P1", 2, 19), "P1");
        assertTrue(reply.getObjectData() instanceof TableDefinition);
        assertEquals("Alerts", reply.getUserProperties().getProperty("tableName"));
        assertEquals(19, reply.getNotificationType());
        // MetaDataUtil throws for an empty name, so no reply is made.
        assertNull(api.transferDataToNOC(BackEnd.frame("<Element TableName=''/>", "P1", 0, 19), "P1"));
        assertTrue(SPPRegionalCommBE.getCommBEInstance().isBufferEmpty());
    }
}
