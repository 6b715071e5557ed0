package com.melvovio.stubs.api;

import com.melvovio.stubs.ApiServer;

/**
 * The picture upload of native forms (PictureField): stores the posted "file" and answers the
 * address it is served at, which the form then sends as the field's answer.
 */
public final class FormPictureApi {

    private FormPictureApi() {
    }

    public static void register(ApiServer server) {
        server.on("/upload/photoupload/index.php", request -> {
            byte[] file = request.files.get("file");
            if (file == null || file.length == 0) {
                throw new ApiServer.ApiError("400", "No file");
            }
            return "http://127.0.0.1:" + ApiServer.PORT + "/stream/" + request.store.putFile(request.fileNames.get("file"), file);
        });
    }
}
