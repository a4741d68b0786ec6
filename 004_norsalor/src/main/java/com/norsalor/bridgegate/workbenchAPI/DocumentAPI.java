/*
 * Serves the HTML help documentation under the docs folder of the root directory: it lists it as a
 * tree, searches it and returns a formatted document. handleRequest needs a user session and
 * resolves the language through validateLanguage, which accepts a language only when its
 * lower-cased folder exists inside docs and otherwise uses "en". Listing walks the language folder
 * recursively into a JSON tree, while search and formatting go to HelpAPIService. An unrecognised
 * action yields an empty string.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.HelpAPIService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentAPI extends BaseAPI
{

    @Override
    public String handleRequest()
    {
        String json = "";
        String action = request.get("action");
        String account = request.get("account");
        if (userSession == null)
        {
            return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
        }

        if ("get_documentation_list".equals(action))
        {
            String language = validateLanguage(request.get("language"));
            json = getDocumentationList(account, language);
        }
        else if ("search_documentation".equals(action))
        {
            String keyword = request.get("keyword");
            String language = validateLanguage(request.get("language"));

            // A blank or missing keyword falls back to the full listing, so the client gets the
            // same documentation_list shape as a search.
            if (keyword == null || keyword.trim().isEmpty())
            {
                json = getDocumentationList(account, language);
            }
            else
            {
                json = searchDocumentationList(keyword, language);
            }
        }
        else if ("get_searched_document_formatted".equals(action))
        {
            String language = validateLanguage(request.get("language"));
            String keyword = request.get("keyword");
            String sourceDoc = request.get("source_doc");
            String user = request.get("user");

            // The formatted document is returned under the "documentation" key of a new JSON
            // object.
            JSONObject obj = new JSONObject();
            String formatted = HelpAPIService.getInstance().getSearchedDocumentFormatted(sourceDoc, keyword, language, user);

            obj.put("documentation", formatted);
            json = obj.toString();
        }

        return json;
    }

    /**
     * Starts from "en" and switches only when the language names an existing directory under docs;
     * blank or null input keeps "en".
     */
    private String validateLanguage(String language)
    {
        String newLanguage = "en";

        if (language == null || language.trim().isEmpty())
        {
            getErrorJSON(LocalizedText.getLocalizedString("MSG_GENERAL_LANGUAGE_ERROR"));
        }
        else
        {
            BridgeGateController bc = BridgeGateController.getInstance();
            String docsLocation = bc.getBridgeGateRootDir() + File.separator + "docs";
            // Lower-casing lets "FR" and "fr" resolve to the same folder, docs/fr.
            String fileLocation = docsLocation + File.separator + language.toLowerCase();
            File directoryPath = new File(fileLocation);
            // The containment check stops a value such as "../x" from selecting a folder outside
            // docs, and the directory test rejects plain files and missing paths.
            if (isInsideDir(new File(docsLocation), directoryPath) && directoryPath.isDirectory())
            {
                newLanguage = language.toLowerCase();
            }
        }
        return newLanguage;
    }

    /**
     * Compares canonical paths, which resolve ".." and links, and requires the base path plus a
     * trailing separator as the prefix. A sibling such as docs2 therefore does not match docs, and
     * neither does docs itself. Any IOException counts as outside.
     */
    private boolean isInsideDir(File baseDir, File dir)
    {
        try
        {
            String basePath = baseDir.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            return dirPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Matches names ending in .html in any letter case, for example Guide.HTML.
     */
    private FilenameFilter htmlFilterer()
    {
        return (File dir, String name) -> {
            String lowercaseName = name.toLowerCase();
            if (lowercaseName.endsWith(".html"))
            {
                return true;
            }
            return false;
        };
    }

    /**
     * Each entry becomes an object with a title and a type, and directories also carry children
     * built by recursion. A folder that is empty, missing or unreadable yields an empty array.
     */
    private JSONArray buildDocJsonTree(File standardsDir)
    {
        JSONArray fileArray = new JSONArray();
        File[] standardsDirFiles = standardsDir.listFiles();
        if (standardsDirFiles != null && standardsDirFiles.length > 0)
        {
            //Pushing html file to the last in the array
            Arrays.sort(standardsDirFiles, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    // Directories sort before files, and each group is ordered by name ignoring
                    // case; for example, [b.html, Alpha/, a.html] becomes [Alpha/, a.html,
                    // b.html].
                    if (file1.isDirectory() && !file2.isDirectory()) {
                        return -1;
                    } else if (!file1.isDirectory() && file2.isDirectory()) {
                        return 1;
                    } else {
                        return file1.getName().compareToIgnoreCase(file2.getName());
                    }
                }
            });
            for (File file : standardsDirFiles)
            {
                // A directory is listed only if it, or one of its direct subfolders, holds an
                // .html file; a folder whose HTML sits only deeper is left out.
                if (file.isDirectory() && isSubDirHasHtmlFiles(file))
                {
                    JSONObject dirObj = new JSONObject();
                    dirObj.put("title", file.getName());
                    dirObj.put("type", "dir");
                    dirObj.put("children", buildDocJsonTree(file)); //recursive call here
                    fileArray.put(dirObj);
                }
                else if (file.getName().toLowerCase().endsWith(".html") && file.getName().indexOf("autogenerated-search-result") <= -1 && file.getName().indexOf("visualTemplate.html") <= -1 && file.getName().indexOf("visual.html") <= -1)
                {
                    JSONObject htmlObj = new JSONObject();
                    htmlObj.put("title", file.getName());
                    htmlObj.put("type", "file");
                    fileArray.put(htmlObj);
                }
            }
        }
        return fileArray;
    }

    /**
     * Returns true as soon as it finds a direct .html child or a direct subfolder holding at least
     * one .html file.
     */
    private boolean isSubDirHasHtmlFiles(File file)
    {
        File[] subDirFiles = file.listFiles();
        if (subDirFiles != null && subDirFiles.length > 0)
        {
            for (File subDirfile : subDirFiles)
            {
                if (subDirfile != null)
                {
                    if (subDirfile.isDirectory())
                    {
                        // Only the names one level below are inspected here; this check does not
                        // recurse.
                        String[] htmlFilesArr = subDirfile.list(htmlFilterer());
                        if (htmlFilesArr != null && htmlFilesArr.length > 0)
                        {
                            return true;
                        }
                    }
                    else
                    {
                        if (subDirfile.getName().toLowerCase().endsWith(".html"))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The language has already been through validateLanguage, so the path is docs/<language>. If
     * that folder is absent, listFiles returns null and the list comes back empty.
     */
    private String getDocumentationList(String account, String language)
    {
        BridgeGateController bc = BridgeGateController.getInstance();
        String fileLocation = bc.getBridgeGateRootDir() + File.separator + "docs" + File.separator + language.toLowerCase();
        File directoryPath = new File(fileLocation);

        JSONObject obj = new JSONObject();
        JSONArray jsonArr = buildDocJsonTree(directoryPath);
        obj.put("documentation_list", jsonArr);

        return obj.toString();
    }

    /**
     * Wraps the HelpAPIService search result under the same documentation_list key used by the
     * full listing.
     */
    private String searchDocumentationList(String keyword, String language)
    {
        JSONObject obj = new JSONObject();
        obj.put("documentation_list", HelpAPIService.getInstance().documentSearch(keyword, language));
        return obj.toString();
    }
}
