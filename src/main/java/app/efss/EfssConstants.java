package app.efss;

/** Names the file store (EFSS) shares. */
public class EfssConstants {

	/** Settings key under which the server's folder tree (JSON) is kept. */
	public static final String responseDataKey = "EfssFolderData";
}
