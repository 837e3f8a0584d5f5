package com.a.config;

import com.obmeren.core.LongChecks;

/**
 * Keeps the enabled status of each symbology in an XML file under the config directory. send
 * answers a read of one symbology and receive applies a write. Every step returns a long, where a
 * negative value is a failure and makes the later steps skip.
 */
final class SymbologyConfig extends BaseWorker
{
    // worker specific data members
    String filePath;
    protected XmlAccess xmlAccess;

    // default device specific config data
    String defaultConfig = "<ConfigDevice>\n<Symbologies>\n</Symbologies>\n</ConfigDevice>\n";

    // xml tag names
    String rootTag = "ConfigDevice";
    /**
     * rootTag and this name must match the elements in defaultConfig, so that openSymbologies
     * finds the node in a newly created file.
     */
    String symbologiesTag = "Symbologies";
    String symbologyTag = "Symbology";
    String valueTag = "Value";
    String statusTag = "Status";

    // symbology xml values
    String enabledValue = "1";
    /**
     * Only the exact text of enabledValue reads as enabled; any other stored text reads as status
     * 0.
     */
    String disabledValue = "0";

    // methods from BaseWorker that need to be implemented
    @Override
    public boolean isReady()
    {
        return false;
    }

    @Override
    public long reset()
    {
        long longReturn = 0;

        // call base class first
        longReturn = super.reset();

        longReturn = DebugLog.trace(longReturn, "super.Deinitialize()");

        return longReturn;
    }

    /**
     * Runs the base initialize, then reads the key. Any failure calls reset, so a failed
     * initialize leaves no partial state behind.
     */
    public long initialize(String fileName, long ulDeviceType, String key)
    {
        long longReturn = 0;
        String[] pKey = new String[1];

        // call base class first
        longReturn = super.initialize(fileName, ulDeviceType);

        longReturn = DebugLog.trace(longReturn, "super.Initialize(fileName,ulDeviceType)");

        // resolve the key
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // The key comes back through the one-element array and is stored only if the read
            // succeeds.
            longReturn = Storage.KeyReader.read(pKey, key);
        }

        // store the key
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            this.key = pKey[0];
        }

        // undo on error
        if (LongChecks.isNonNegative(longReturn) != true)
        {
            // This runs for a failure at any earlier step, including the base initialize.
            reset();
        }

        return longReturn;
    }

    /**
     * Loads the config file and creates it with the default content if needed. Every step runs
     * only while the previous steps returned a non-negative value.
     */
    @Override
    public long increment()
    {
        long longReturn = 0;
        String[] pPath = null;
        // allocate memory
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            pPath = new String[1];
            if (pPath == null) longReturn = -2;
        }

        // make sure the path is there
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // Fills pPath[0] with the config directory, passing 2048 as the size limit.
            longReturn = Storage.ConfigDirectory.get(pPath, 2048);
        }

        // append the file to the path
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // No separator is inserted, so the directory text and filePath must join into a valid
            // path as they stand.
            pPath[0] += filePath;
        }

        // open the configuration file, giving it the default content
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // defaultConfig holds only an empty Symbologies element, so a file created here has no
            // symbology entries yet.
            longReturn = xmlAccess.load(pPath[0], getLockName(), defaultConfig);
        }

        // on status 5 fill in the default symbologies
        if ((LongChecks.isNonNegative(longReturn) == true) && (longReturn == 5) &&
                (LongChecks.isNonNegative(longReturn) == true))
        {
            // The defaults are added only when load returns exactly 5. resetSymbologies appends 46
            // new entries without looking for existing ones, so running it on a filled file would
            // duplicate them.
            longReturn = resetSymbologies();
        }

        return longReturn;
    }

    @Override
    public long decrement()
    {
        long longReturn = 0;

        return longReturn;
    }


    /**
     * Despite its name, this path reads a stored status and builds the read response.
     */
    @Override
    public long send(CommandPacket pInCommandPacket,
                     int iTimeoutInMilliseconds,
                     Protocol.Request pInRequest,
                     CommandPacket[] ppOutCommandPackets)
    {
        long longReturn = 0;

        // A missing request or output array gives -18 before the packet is looked at.
        if ((pInRequest == null) || (ppOutCommandPackets == null)) longReturn = -18;
        // Only target 7798788 is handled. Any other target returns -15, sets no output packet and
        // leaves the request incomplete.
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // what is the target of the message
            if (pInCommandPacket.body.target == 7798788)
            {
                // and what is the action requested
                if (LongChecks.isNonNegative(longReturn) == true)
                {
                    longReturn = readSymbology(pInCommandPacket.body.symbology, ppOutCommandPackets);
                }

                // then if there is a positive response
                if (LongChecks.isNonNegative(longReturn) == true)
                {
                    // set the host tag
                    ppOutCommandPackets[0].body.hostTag = pInCommandPacket.body.hostTag;

                    // complete the request
                    pInRequest.set(true);
                }
            }
            else
            {
                // command is something we do not know or do not support
                longReturn = -15;
            }
        }

        // pInRequest is set to true only when a response packet was built. The hostTag copied from
        // the request is what ties the response to it.
        return longReturn;
    }

    /**
     * Writes the status from the packet into the file and builds the write response.
     */
    @Override
    public long receive(CommandPacket pInCommandPacket,
                        int iTimeoutInMilliseconds,
                        Protocol.Request pInRequest,
                        CommandPacket[] ppOutCommandPackets)

    {
        long longReturn = 0;

        if ((pInRequest == null) || (ppOutCommandPackets == null)) longReturn = -18;
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // what is the target of the message
            if (pInCommandPacket.body.target == 7798788)
            {
                // and what is the action requested
                if (LongChecks.isNonNegative(longReturn) == true)
                {
                    longReturn = writeSymbology(pInCommandPacket.body.symbology, ppOutCommandPackets);
                }

                // then if there is a positive response
                if (LongChecks.isNonNegative(longReturn) == true)
                {
                    // copy the tags from the request
                    ppOutCommandPackets[0].header.tags.third = pInCommandPacket.header.tags.third;
                    // All four header tags and the hostTag are copied from the request, so the
                    // response can be matched to it.
                    ppOutCommandPackets[0].header.tags.first = pInCommandPacket.header.tags.first;
                    ppOutCommandPackets[0].header.tags.fourth = pInCommandPacket.header.tags.fourth;
                    ppOutCommandPackets[0].header.tags.second = pInCommandPacket.header.tags.second;
                    ppOutCommandPackets[0].body.hostTag = pInCommandPacket.body.hostTag;

                    // complete the request
                    pInRequest.set(true);
                }
            }
            else
            {
                // command is something we do not know or do not support
                longReturn = -15;
            }
        }

        return longReturn;
    }

    // internal "helper" methods
    protected long openSymbologies(ImageEncoder.Node[] pNodeSymbologies)
    {
        long longReturn = 0;
        String xPath = "";

        // create the path to the symbologies
        xPath += rootTag;
        // For the tags above this gives "ConfigDevice/Symbologies". The open call passes true to
        // create the node if it is missing.
        xPath += '/';
        xPath += symbologiesTag;

        // open the symbologies
        if (LongChecks.isNonNegative(longReturn) == true)
            longReturn = xmlAccess.openNode(
                    (ImageEncoder.Node) null,
                    xPath,
                    true,																// create the node
                    pNodeSymbologies);

        return longReturn;
    }

    /**
     * Looks up the entry whose id matches symbologyInfo.id and writes the stored status back into
     * symbologyInfo. A missing entry returns -17 and builds no response.
     */
    protected long readSymbology(Protocol.Symbology symbologyInfo,
                                 CommandPacket[] ppOutCommandPacket)
    {
        long longReturn = 0;
        String[] pValue = new String[1];
        ImageEncoder.Node[] pNodeSymbologies = new ImageEncoder.Node[1];
        ImageEncoder.Node[] pNodeSymbology = new ImageEncoder.Node[1];
        Protocol.Request pRequest = new Protocol.Request(false);
        boolean nodeFound = false;

        if (ppOutCommandPacket == null) longReturn = -18;
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            longReturn = openSymbologies(pNodeSymbologies);
        }

        // query the xml file for the configuration of the symbology
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // find the symbology for the specified id
            if (LongChecks.isNonNegative(longReturn) == true)
            {
                // pRequest is set to true only when a matching child exists. pNodeSymbology is
                // read only in that case.
                longReturn = xmlAccess.findChild(
                        (ImageEncoder.Node) pNodeSymbologies[0],		// in current location
                        symbologyTag,																// of each symbology
                        symbologyInfo.id,															// that has a specified id
                        pRequest,
                        pNodeSymbology												// open pointer to first one
                );
            }

            // if we found any
            nodeFound = pRequest.get();

            // get the data for the current symbology
            if (LongChecks.isNonNegative(longReturn) == true)
            {
                if (nodeFound == true)
                {
                    // query the status
                    if (LongChecks.isNonNegative(longReturn) == true)
                        longReturn = xmlAccess.readString(
                                (ImageEncoder.Node) pNodeSymbology[0],
                                statusTag,
                                pValue,
                                16);

                    // convert it to command pack status
                    if (LongChecks.isNonNegative(longReturn) == true)
                    {
                        // The stored "1" becomes status 1, and any other text becomes status 0.
                        if (enabledValue.equals(pValue[0]))
                            symbologyInfo.status = 1;
                        else
                            symbologyInfo.status = 0;
                    }
                }
                else
                {
                    // if no node found then publish the no symbology found
                    longReturn = -17;
                }
            }

        }

        // allocate memory for a read request response
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // Reached only on success, so nodeFound is always true here.
            ppOutCommandPacket[0] = new CommandPacket();
            if (ppOutCommandPacket[0] == null) longReturn = -2;
        }

        // write out the response message
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // construct the response to the read request
            ppOutCommandPacket[0].header.type = 5;
            if (nodeFound == true)
                ppOutCommandPacket[0].header.status = 0;
            else
                ppOutCommandPacket[0].header.status = -17;

            // The response is type 5 and action 7, and it echoes the id, state and status of the
            // caller's symbologyInfo.
            ppOutCommandPacket[0].body.target = 7798788;
            ppOutCommandPacket[0].body.action = 7;
            ppOutCommandPacket[0].body.symbology.id = symbologyInfo.id;
            ppOutCommandPacket[0].body.symbology.state = symbologyInfo.state;
            ppOutCommandPacket[0].body.symbology.status = symbologyInfo.status;
        }

        return longReturn;
    }

    /**
     * Appends one body per Symbology child, walked by index from 0. The walk ends when getChild
     * fails, and that failure does not change the return value. A failed read or add ends the loop
     * and is returned.
     */
    protected long enumerateSymbologies(DoublyLinkedList symbologyListPk)
    {
        long longReturn = 0;
        int nodeIndex = 0;
        ImageEncoder.Node[] pNodeNext = new ImageEncoder.Node[1];
        ImageEncoder.Node[] pNodeSymbologies = new ImageEncoder.Node[1];
        String[] pStatus = new String[0];
        long[] pIdentifier = new long[1];
        Protocol.Body symbologyNowPk = null;

        pIdentifier[0] = 0;

        if (symbologyListPk == null) longReturn = -18;

        // allocate the symbology buffer
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            pStatus = new String[1];
            if (pStatus == null) longReturn = -2;
        }

        // open the symbologies
        if (LongChecks.isNonNegative(longReturn) == true)
            longReturn = openSymbologies(pNodeSymbologies);

        // while more symbologies
        while (LongChecks.isNonNegative(longReturn) == true)
        {
            // move to the next symbology node, done when there is none
            if (LongChecks.isNonNegative(xmlAccess.getChild(
                    (ImageEncoder.Node) pNodeSymbologies[0],
                    nodeIndex++,
                    symbologyTag,
                    pNodeNext)) != true) break;

            // read the symbology id
            if (LongChecks.isNonNegative(longReturn) == true)
                longReturn = xmlAccess.readNumber(
                        (ImageEncoder.Node) pNodeNext[0],
                        pIdentifier);

            // read the status of the symbology
            if (LongChecks.isNonNegative(longReturn) == true)
                longReturn = xmlAccess.readString(
                        (ImageEncoder.Node) pNodeNext[0],
                        statusTag,
                        pStatus,
                        64);

            // if a good read of symbology
            if (LongChecks.isNonNegative(longReturn) == true)
            {
                // allocate it
                symbologyNowPk = new Protocol.Body();
                if (symbologyNowPk == null)
                {
                    longReturn = -2;
                    continue;
                }

                // build the symbology datagram
                symbologyNowPk.target = 7798788;
                symbologyNowPk.action = 7;
                // The id is read as a long and cut down to int for the packet.
                symbologyNowPk.symbology.id = (int) pIdentifier[0];
                // Every listed entry is given state 1, whatever the file holds.
                symbologyNowPk.symbology.state = 1;
                // The same mapping as in readSymbology: only "1" gives status 1.
                symbologyNowPk.symbology.status = enabledValue.equals(pStatus[0]) ?
                        1 :
                        0;

                // add it to the list
                if (LongChecks.isNonNegative(longReturn) == true)
                    longReturn = symbologyListPk.addLast(symbologyNowPk);
            }
        }

        return longReturn;
    }

    /**
     * Sets the stored status of the entry with id symbologyNow.id and saves the file at once. A
     * missing entry returns -17 and builds no response.
     */
    protected long writeSymbology(Protocol.Symbology symbologyNow,
                                  CommandPacket[] ppOutCommandPacket)
    {
        long longReturn = 0;
        String[] pValue = new String[1];
        ImageEncoder.Node[] pNodeSymbologies = new ImageEncoder.Node[1];
        ImageEncoder.Node[] pNodeSymbology = new ImageEncoder.Node[1];
        Protocol.Request pRequest = new Protocol.Request(false);
        boolean nodeFound = false;

        // error check
        if (ppOutCommandPacket == null) longReturn = -18;

        // open the symbologies
        if (LongChecks.isNonNegative(longReturn) == true)
            longReturn = openSymbologies(pNodeSymbologies);

        // query the xml file for the configuration of the symbology
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // find the symbology for the specified id
            if (LongChecks.isNonNegative(longReturn) == true)
            {
                longReturn = xmlAccess.findChild(
                        (ImageEncoder.Node) pNodeSymbologies[0],		// in current location
                        symbologyTag,																// of each symbology
                        symbologyNow.id,															// that has a specified id
                        pRequest,																		// make a request
                        pNodeSymbology													// open pointer to first one
                );
            }

            // if we found any
            nodeFound = pRequest.get();

            // put the data from the current symbology
            if (LongChecks.isNonNegative(longReturn) == true)
            {
                // Status 1 stores enabledValue and any other value stores disabledValue. Each
                // successful write saves the whole file before the response is built.
                if (nodeFound == true)
                {
                    // write the status of the symbology
                    if (symbologyNow.status == 1)
                        pValue[0] = enabledValue;
                    else
                        pValue[0] = disabledValue;

                    // write out the status
                    if (LongChecks.isNonNegative(longReturn) == true)
                        longReturn = xmlAccess.writeString(
                                (ImageEncoder.Node) pNodeSymbology[0],
                                statusTag,
                                pValue[0],
                                pValue[0].length());

                    // save the configuration
                    if (LongChecks.isNonNegative(longReturn) == true)
                        longReturn = saveConfig();
                }
                else
                {
                    // if no node found then publish the no symbology found
                    longReturn = -17;
                }
            }
        }

        // allocate memory for the packet
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            ppOutCommandPacket[0] = new CommandPacket();
            if (ppOutCommandPacket[0] == null) longReturn = -2;
        }

        // write out the response message
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // The write response is type 4 and action 0. It carries no symbology fields.
            ppOutCommandPacket[0].header.type = 4;
            if (nodeFound == true)
                ppOutCommandPacket[0].header.status = 0;
            else
                ppOutCommandPacket[0].header.status = -17;

            ppOutCommandPacket[0].body.target = 7798788;
            ppOutCommandPacket[0].body.action = 0;
        }

        return longReturn;
    }

    /**
     * Writes the in-memory XML to the config directory followed by filePath, the same path
     * increment loads from.
     */
    protected long saveConfig()
    {
        long longReturn = 0;
        String[] pPath = null;
        // allocate memory
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            pPath = new String[1];
            if (pPath == null) longReturn = -2;
        }

        // make sure the path is there
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            longReturn = Storage.ConfigDirectory.get(pPath, 2048);
        }

        // append the file path
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            pPath[0] += filePath;

            // save the configuration
            longReturn = xmlAccess.save(
                    pPath[0],
                    getLockName());
        }

        return longReturn;
    }

    /**
     * Adds entries for ids 1 through 46, each with Status set to enabledValue, then saves. The
     * first failure stops further additions, and nothing is saved unless every addition succeeded.
     */
    protected long resetSymbologies()
    {
        long longReturn = 0;
        ImageEncoder.Node[] pNodeSymbologies = new ImageEncoder.Node[1];
        ImageEncoder.Node[] pNodeSymbology = new ImageEncoder.Node[1];

        String value = "";

        // open the symbologies
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            longReturn = openSymbologies(pNodeSymbologies);
        }

        // create all the symbologies with an enabled status
        if (LongChecks.isNonNegative(longReturn) == true)
        {
            // The bound is exclusive, so 46 entries are created, with the last id being 46.
            for (int symId = 1; symId < 47; symId++)
            {
                // The id is the node's text content; for example, symId 7 gives "7", which
                // findChild matches against.
                value = "" + symId;

                // insert a symbology node with the specified id
                if (LongChecks.isNonNegative(longReturn) == true)
                    longReturn = xmlAccess.addChild(
                            (ImageEncoder.Node) pNodeSymbologies[0],		// in current location
                            symbologyTag,																// of each symbology
                            value,                                                                                //  set its textual content to current value
                            pNodeSymbology													// of the newly created node
                    );


                // add the new value
                if (LongChecks.isNonNegative(longReturn) == true)
                    longReturn = xmlAccess.addValue(
                            (ImageEncoder.Node) pNodeSymbology[0],
                            statusTag,
                            enabledValue
                    );
            }
        }

        // save the new settings
        if (LongChecks.isNonNegative(longReturn) == true)
            longReturn = saveConfig();

        return longReturn;
    }
}
