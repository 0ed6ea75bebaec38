/*
 * Parses a RUN message's tab-separated data into the server name, start class, optional classpath,
 * directory, arguments and environment, rejecting data with fewer than two fields.
 */
package cl.pelnorex.metaserver;

import cl.pelnorex.netclient.Message;

//============================================================================
//                                RunRequest
//============================================================================

final class RunRequest {
  final String serverName, filePath, className, classpath;

  final String directory, arguments, environment;

  //---------------------------------------------------------------- constructor
  //
  RunRequest(Message msg) {
    // Syntax: ServerName\tFilePath[@Classpath][\tServerDirectory]
    //
    String[] args;
    String params, file;
    int at;

    if (msg == null) {
      throw new NullPointerException("message is null");
    }

    // request data: 0=ServerName 1=FilePath 2=ServerDirectory 3=ServerArguments 4=Environment
    //
    args = (params = msg.getData()).split("\t"); int fieldCount;
    // split drops trailing empty fields, so "MYAPP\tMain\t\t" has two fields and directory stays
    // null.
    if ((fieldCount=args.length) < 2) {
      throw new IllegalArgumentException("Invalid message data: ["+params+"]");
    }

    // Upper-casing makes names case-insensitive, so myapp and MYAPP share one loader.
    serverName = args[0].trim().toUpperCase();
    directory = fieldCount > 2 ? args[2].trim() : null;
    arguments = fieldCount > 3 ? args[3].trim() : null;
    environment = fieldCount > 4 ? args[4].trim() : null;

    file = args[1].trim();

    // if @ exists in FILENAME, it means startClass @ classPath
    //
    if ((at=file.indexOf('@')) == -1) {
      filePath = file.trim(); className = file.trim(); classpath = null;
    } else {
      filePath = file.trim(); className = file.substring(0,at).trim();
      classpath = file.substring(at+1).trim();
    }
  }
}
