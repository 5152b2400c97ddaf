/*
 * Turns a JSON request into one file operation. The constructor parses the JSON into CommandData
 * with Gson. DispatchCommand then matches the cmd field, ignoring case, against a fixed set of
 * names and builds the matching ICommand from the request fields. It returns what that command's
 * Execute produces. Problems with the request come back as an ErrorResponse rather than an
 * exception, for a missing or empty command, malformed JSON or an unknown name.
 */
package com.zallaren.elfconnector;

import android.annotation.SuppressLint;

import com.zallaren.elfconnector.Commands.Duplicate;
import com.zallaren.elfconnector.Commands.ICommand;
import com.zallaren.elfconnector.Commands.Init;
import com.zallaren.elfconnector.Commands.MkDir;
import com.zallaren.elfconnector.Commands.Open;
import com.zallaren.elfconnector.Commands.Paste;
import com.zallaren.elfconnector.Commands.Ping;
import com.zallaren.elfconnector.Commands.Rename;
import com.zallaren.elfconnector.Commands.Rm;
import com.zallaren.elfconnector.Responses.ErrorResponse;
import com.zallaren.elfconnector.Responses.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class CommandDispatcher {

    /**
     * Stays null when the JSON is malformed, because the syntax error is only printed; Gson also
     * yields null for empty input.
     */
    CommandData cmdData;

    public CommandDispatcher(String jsonData) {
        try {

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            // Gson fills the CommandData fields whose names match the JSON keys, for example
            // {"cmd":"rm","current":...,"targets":[...]}.
            cmdData = gson.fromJson(jsonData, CommandData.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public Response DispatchCommand() {

        // This one check covers unparsed input, a missing cmd key and an empty cmd string.
        if(cmdData == null || cmdData.cmd == null || cmdData.cmd.isEmpty()){
            return new ErrorResponse("Command not set");
        }else{
            ICommand command = null;

            if(cmdData.cmd.equalsIgnoreCase("open")){
                // init must be exactly "true", with case counted, to build Init; any other value,
                // or none, opens cmdData.target.
                if(cmdData.init != null && !cmdData.init.isEmpty() && cmdData.init.equals("true")){
                    command = new Init();
                }else{
                    command = new Open(cmdData.target);
                }

            }else if(cmdData.cmd.equalsIgnoreCase("mkdir")){
                command = new MkDir(cmdData.current, cmdData.name);
                cmdData.init = "true";
            }else if(cmdData.cmd.equalsIgnoreCase("rm")){
                command = new Rm(cmdData.current, cmdData.targets);
            }else if(cmdData.cmd.equalsIgnoreCase("rename")){
                command = new Rename(cmdData.current,cmdData.target, cmdData.name);
            }else if(cmdData.cmd.equalsIgnoreCase("ping")){
                command = new Ping();
            }else if(cmdData.cmd.equalsIgnoreCase("duplicate")){
                command = new Duplicate(cmdData.current,cmdData.target);
            }else if(cmdData.cmd.equalsIgnoreCase("paste")){
                command = new Paste(cmdData.src, cmdData.dst, cmdData.targets, cmdData.cut);
            }

            // Reached when cmd names none of the commands above, for example "upload".
            if(command == null){
                return new ErrorResponse("Unknown command");
            }else{
                return command.Execute();
            }
        }
    }
}
