/*
 * Maps each protocol message kind to the integer code carried on the wire and back, with a nested
 * status enumeration whose wire value is its declaration position. Codes are unique but not in
 * declaration order, and an unrecognized code or ordinal resolves to UNKNOWN instead of failing.
 */
package app.relay;

/**
 * The message types of the protocol.
 */
public enum MessageType
{
    UNKNOWN(-1),
    X2X_PING(0),
    X2X_PONG(1),

    // This section of messages is for establishing a connection.
    C2S_CONNECT(2),
    S2C_CONNECT(3),
    /**
     * Codes 6 and 7 sit with the connection messages ahead of 4 and 5; fromCode relies only on the
     * code field, not on declaration order.
     */
    S2C_CONNECT_CHALLENGE(6),
    C2S_CONNECT_RESPONSE(7),

    S2C_SET_UNITID(4),
    C2S_UNITID_CHANGED(5),

    C2S_CHECK_PROJECT(11),
    S2C_CHECK_PROJECT(12),

    C2S_UPDATE_PROJECT(13),
    S2C_UPDATE_PROJECT(14),
    C2S_PROJECT_UPDATED(15),

    S2C_UPDATE_PROJECT_RESOURCE(16),
    C2S_UPDATE_PROJECT_RESOURCE(17),

    C2S_IN_SESSION(21),
    S2C_IN_SESSION(22),

    S2C_OUT_SESSION(23),
    C2S_OUT_SESSION(24),

    C2S_ACCEPT_SESSIONS(31),

    C2S_PUSH_SESSIONS(32),
    S2C_PUSH_COMPLETE(33),

    C2S_DATA_CHANNEL(41),
    S2C_DATA_CHANNEL(42),

    S2C_UPGRADE_ADVISE(51),
    C2S_UPGRADE_REQUEST(52),
    S2C_UPGRADE_PAYLOAD(53),

    S2C_PERISCOPE_OPEN(61),
    S2C_PERISCOPE_CLOSE(62),
    S2C_PERISCOPE_ACK(63),
    S2C_PERISCOPE_COMMAND(64),
    C2S_PERISCOPE_CLOSED(65),
    C2S_PERISCOPE_IMAGE(66),
    C2S_PERISCOPE_UPDATE(67),
    C2S_PERISCOPE_CALL(68),

    S2C_LIST_PROJECTS(70),
    C2S_LIST_PROJECTS(71),
    S2C_REMOVE_PROJECT(72),
    C2S_REMOVE_PROJECT(73),
    S2C_REMOVE_ALL_PROJECTS(74),
    C2S_REMOVE_ALL_PROJECTS(75),

    S2C_SEND_PROJECT(76),
    C2S_SEND_PROJECT(77),

    C2S_LANGUAGE_REQUEST(81),
    S2C_LANGUAGE_PAYLOAD(82),
    ;

    public final int code;

    private MessageType(int code)
    {
        this.code = code;
    }

    /**
     * Returns the message type with the given raw code, or
     * {@link #UNKNOWN} if no type has that code.
     */
    public static MessageType fromCode(int code)
    {
        // Linear scan over values(), which copies the array on each call; unused codes such as 8
        // or 100 return UNKNOWN, as does -1.
        for ( MessageType type : values() )
        {
            if ( type.code == code )
            {
                return type;
            }
        }

        return UNKNOWN;
    }

    /**
     * Status codes reported as part of a message, identified by ordinal.
     */
    public enum StatusCode
    {
        /**
         * The wire value is the ordinal, so SUCCESS is 0 and UNKNOWN is 8; inserting or reordering
         * constants changes the meaning of every received status.
         */
        SUCCESS,
        PROTOCOL,
        PASSWORD,
        NOT_OPEN,
        LOCKED,
        UNAVAILABLE,
        OUTDATED,
        NOT_PRESENT,
        UNKNOWN,
        ;

        public static StatusCode fromOrdinal(int ordinal)
        {
            // Any ordinal outside 0 to 8, negatives included, falls through to UNKNOWN.
            for ( StatusCode code : values() )
            {
                if ( code.ordinal() == ordinal )
                {
                    return code;
                }
            }

            return UNKNOWN;
        }
    }
}
