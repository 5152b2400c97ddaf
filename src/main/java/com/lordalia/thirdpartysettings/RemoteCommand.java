/*
 * Commands of the settings socket protocol, mapped from five-character keys.
 */
package com.lordalia.thirdpartysettings;

public enum RemoteCommand {
	
	StartInstall, UpdateProgress, GetStatus, Command_Restart, ProtocolVersion_VersionNumber, Command_HeartBeat, Command_Stop, LaunchApp, DefaultHomeStatus;

}
