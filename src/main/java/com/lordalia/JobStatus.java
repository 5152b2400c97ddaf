/*
 * Three job states, each paired with an upper-case text label used to convert to and from strings.
 */
package com.lordalia;

/*
 * Describe the status of Jobs
 */
public enum JobStatus
{
    SCHEDULED("SCHEDULED"), DISPATCHED("DISPATCHED"), DEPLOYED("DEPLOYED");
    private final String label;

    private JobStatus(String stringValue)
    {
        this.label = stringValue;
    }

    /**
     * Matches ignoring case, so "deployed" gives DEPLOYED; null or unknown text throws
     * IllegalArgumentException rather than returning null.
     */
    public static JobStatus fromLabel(String label)
    {
        if(label != null)
        {
            for (JobStatus result : JobStatus.values())
            {
                if (label.equalsIgnoreCase(result.label))
                {
                    return result;
                }
            }
        }
        throw new IllegalArgumentException("No constant with text " + label + " found");
    }

    public String getLabel()
    {
        return label;
    }
}
