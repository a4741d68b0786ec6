/*
 * Lists and installs workflow accelerator packages for the workbench. getAcceleratorList fetches a
 * JSON object from the control URL held by BridgeGateController and passes it through unchanged.
 * installAccelerator downloads a zip package and unpacks it into the user's accounts/<account>
 * directory. It returns a JSON object that names the package as workflow_group and lists the JSON
 * files marked as accelerators. Both methods catch Throwable and return a FAILED response instead
 * of throwing, and the downloaded zip is removed in a finally block whatever the outcome.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AcceleratorAPIService {

    /**
     * Lazy holder: the single instance is created the first time getInstance is called.
     */
    private static class ResourceHolder {

        public static final AcceleratorAPIService instance = new AcceleratorAPIService();
    }

    private AcceleratorAPIService() {
    }

    public static AcceleratorAPIService getInstance() {
        return ResourceHolder.instance;
    }

    /**
     * @return List of accelerators with their descriptions loaded from the
     * accelerator repository
     */
    public GenericServiceResponse getAcceleratorList() {

        try {
            // A new client is built for each call with default settings, so unlike
            // installAccelerator it sets no explicit connect timeout.
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(BridgeGateController.getInstance().getAcceleratorsControlURL()))
                    .GET()
                    .build();

            HttpResponse<String> response
                    = client.send(request, HttpResponse.BodyHandlers.ofString());

            org.json.simple.JSONObject jsonArray;

            // Only status 200 counts as success; any other code, including other 2xx codes, gives
            // ERROR_GETTING_ACCELERATOR_LIST. The body must parse to a JSON object, because a
            // top-level array fails the cast and is caught below.
            if (response.statusCode() == 200) {
                String json = response.body();
                jsonArray = (org.json.simple.JSONObject) new JSONParser().parse(json);
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ERROR_GETTING_ACCELERATOR_LIST"), null, ResponseStatus.FAILED);
            }

            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), jsonArray, ResponseStatus.SUCCESS);

        } catch (Throwable e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERROR_GETTING_ACCELERATOR_LIST"), null, ResponseStatus.FAILED);
        }

    }

    public GenericServiceResponse installAccelerator(String account, String user, String packageURL) {

        Path tempZip = null;
        // The result JSON is built as text and parsed at the end, so every piece appended to it
        // has to keep it valid JSON.
        String jsonWorkflowList = "{\"workflow_group\":\"";

        try {
            // The group name is the last path segment without its extension, so a URL ending in
            // /pkgs/sales.zip gives sales. A URL with no dot after its last slash makes substring
            // throw, and the catch turns that into a failure.
            jsonWorkflowList += packageURL.substring(packageURL.lastIndexOf('/') + 1, packageURL.lastIndexOf('.'));
            jsonWorkflowList += "\",\"workflows\":[";

            Path destinationDir = Path.of(BridgeGateController.getUserRootDir(user) + File.separator + "accounts" + File.separator + account);
            Files.createDirectories(destinationDir);
            tempZip = Path.of(destinationDir + "download-" + System.currentTimeMillis() + ".zip");
            // createFile fails if the path already exists; the millisecond timestamp keeps file
            // names distinct between calls.
            Files.createFile(tempZip);

            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(15))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(packageURL))
                    .timeout(Duration.ofSeconds(60))
                    .header("User-Agent", "MyAppDownloader/1.0")
                    .GET()
                    .build();

            // Use byte[] to avoid charset decoding
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            int status = response.statusCode();
            // Any status outside 200–299 stops the install before anything is written; the client
            // has already followed any redirects.
            if (!(status >= 200 && status < 300)) {
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("ERROR_DOWNLOADING_ACCELERATOR_PACKAGE"),
                        null,
                        ResponseStatus.FAILED
                );
            }

            // Write to temp file (overwrite if it exists)
            Files.write(tempZip, response.body());

            String wfList = "";

            // Entries are extracted in stream order, and each file is written before it is
            // inspected. Files extracted before an early return therefore stay on disk.
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(tempZip))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    Path targetPath = destinationDir.resolve(entry.getName());

                    // Zip Slip protection: ensure the entry stays within destinationDir
                    if (!targetPath.normalize().startsWith(destinationDir.normalize())) {
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("ERROR_DOWNLOADING_ACCELERATOR_PACKAGE") + "-Zip slip detected", null, ResponseStatus.FAILED);
                    }

                    if (entry.isDirectory()) {
                        Files.createDirectories(targetPath);
                    } else {
                        Files.createDirectories(targetPath.getParent());
                        // REPLACE_EXISTING lets a reinstall overwrite files left by an earlier
                        // install of the same package.
                        Files.copy(zis, targetPath, StandardCopyOption.REPLACE_EXISTING);

                        if (targetPath.toString().endsWith(".json")) {

                            String content = Files.readString(targetPath, StandardCharsets.UTF_8);

                            // The marker is matched as exact text, spacing included, so a file
                            // that writes the same key and value without spaces around the colon
                            // is not listed.
                            if (content.contains("\"COMMENTS\" : \"accelerator\"")) {
                                if (wfList.length() > 0) {
                                    wfList += ",";
                                }

                                // Only the file name is listed, without its folders, so
                                // flows/orders.json appears as orders.json; the names are
                                // separated by commas.
                                wfList += "\"" + entry.getName().substring(entry.getName().lastIndexOf('/') + 1) + "\"";

                            }

                        }

                    }
                    zis.closeEntry();
                }
            }
            // This closes the array and the object. With no marked files the result is an empty
            // list, such as {"workflow_group":"sales","workflows":[]}.
            jsonWorkflowList += wfList + "]}";

            org.json.simple.JSONObject jsonArray = (org.json.simple.JSONObject) new JSONParser().parse(jsonWorkflowList);

            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), jsonArray, ResponseStatus.SUCCESS);

        } catch (Throwable e) {
            // Any Throwable ends here, including a malformed URL, an I/O error or a parse failure,
            // and the result is a FAILED response with no payload.
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERROR_GETTING_ACCELERATOR_LIST"), null, ResponseStatus.FAILED);

        } finally {
            try {
                if (tempZip != null) {
                    // This runs on every exit path, including the early returns; a failed delete
                    // only prints a warning and does not change the response.
                    Files.deleteIfExists(tempZip);
                }
            } catch (IOException ignore) {
                System.err.println("Warning: could not delete temp file " + tempZip);
            }

        }

    }

}
