package com.lordalia;

import java.util.HashMap;
import java.util.Map;

/*
 * Enumeration representting different type of device Identifications
 */
public enum DeviceIdType
{
    DEFAULT(0), SETMANUALLY(1), USEIMEI(2), USESYSTEMGENERATED(3), USEMAC(4);

    private final int code;

    private static final Map<Integer, DeviceIdType> codeToType;
    static
    {
        codeToType = new HashMap<Integer, DeviceIdType>();
        for (DeviceIdType s : values())
        {
            codeToType.put(s.getCode(), s);
        }
    }

    /**
     * Returns int code of device identification
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Constructor of device identification
     */
    DeviceIdType(int identificationType)
    {
        code = identificationType;
    }
}
