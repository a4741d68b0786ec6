/*
 * Exposes the AI chat feature to the workbench API through one shared instance, and wraps every
 * outcome in a GenericServiceResponse with a localized message, a status and, where there is one,
 * a JSON payload. A new message is trimmed, answered through AIChatService and then stored through
 * BridgegatePersister. History can be read page by page, saved explicitly or cleared, and each of
 * these calls goes to the same persister. Each method catches any Exception from its body and
 * reports it as FAILED; the shared failure text is ERR_UNABLE_TO_ACCESS_AI, a colon and the
 * exception message.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.ai.AIChatService;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AIChatAPIService {

    /**
     * Holder class: the JVM builds the instance when getInstance first touches this class, so it
     * is created lazily and only once.
     */
    private static class ResourceHolder {
        public static final AIChatAPIService instance = new AIChatAPIService();
    }

    public static AIChatAPIService getInstance() {
        return ResourceHolder.instance;
    }

    /**
     * Send a chat message and get AI response
     * Also auto-saves the message to history
     */
    public GenericServiceResponse sendChatMessage(String user, String account, String message) {
        try {
            Log.debug(AIChatAPIService.class, "sendChatMessage - user: " + user + ", account: " + account);
            
            // Null, empty and whitespace-only input is rejected before any AI call or save, with
            // ERR_INVALID_INPUT and no payload.
            if (message == null || message.trim().isEmpty()) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_INVALID_INPUT"), null, ResponseStatus.FAILED);
            }
            
            // Process the message through AI service
            String aiResponse = AIChatService.processChatMessage(message.trim());
            
            // Auto-save to history
            try {
                // The trimmed text is stored, which is the same text sent to the AI and echoed
                // back in userMessage. If processChatMessage threw, control is already in the
                // outer catch and nothing is saved.
                BridgegatePersister.getInstance().saveAIChatMessage(user, account, message.trim(), aiResponse);
                Log.debug(AIChatAPIService.class, "Auto-saved chat message to history for user: " + user);
            } catch (Exception e) {
                Log.error(AIChatAPIService.class, "Failed to auto-save chat message to history", e);
                // Don't fail the response if saving fails - user still gets their answer
            }
            
            // Build response
            JSONObject responseObj = new JSONObject();
            // The payload has two keys: message holds the AI answer and userMessage holds the
            // trimmed input, so input "  hi " comes back as "hi".
            responseObj.put("message", aiResponse);
            responseObj.put("userMessage", message.trim());
            
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), responseObj, ResponseStatus.SUCCESS);
        } catch (Exception e) {
            Log.error(AIChatAPIService.class, "Error in sendChatMessage", e);
            // Any failure from the AI call or from building the response ends here, and the
            // exception text is appended after the localized text, as "<text>: <exception
            // message>".
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI") + ": " + e.getMessage(), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Get chat history for user and account with pagination
     */
    public GenericServiceResponse getChatHistory(String user, String account, Integer limit, Integer lastMessageId) {
        try {
            Log.debug(AIChatAPIService.class, "getChatHistory - user: " + user + ", account: " + account + ", limit: " + limit + ", lastMessageId: " + lastMessageId);
            
            // The persister returns a map with the keys history, hasMore and lastMessageId. The
            // limit and lastMessageId arguments are passed through unchanged, nulls included.
            Map<String, Object> result = BridgegatePersister.getInstance()
                .getAIChatHistory(user, account, limit, lastMessageId);
            
            // These casts are unchecked, so a value of another type throws ClassCastException,
            // which the outer catch turns into a FAILED response.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> history = (List<Map<String, Object>>) result.get("history");
            Boolean hasMore = (Boolean) result.get("hasMore");
            Integer lastId = (Integer) result.get("lastMessageId");
            
            // Convert to JSON
            JSONObject responseObj = new JSONObject();
            JSONArray historyArray = new JSONArray();
            
            // A null history gives an empty messages array instead of a failure. Each row's
            // upper-case column keys are renamed to camelCase keys, and a missing column becomes a
            // null value.
            if (history != null) {
                for (Map<String, Object> entry : history) {
                    JSONObject entryObj = new JSONObject();
                    entryObj.put("id", entry.get("ID"));
                    entryObj.put("userMessage", entry.get("USER_MESSAGE"));
                    entryObj.put("aiResponse", entry.get("AI_RESPONSE"));
                    entryObj.put("timestamp", entry.get("TIMESTAMP"));
                    historyArray.add(entryObj);
                }
            }
            
            responseObj.put("messages", historyArray);
            // A missing hasMore is reported as false.
            responseObj.put("hasMore", hasMore != null ? hasMore : false);
            // When lastMessageId is absent, the key is left out of the payload entirely instead of
            // being sent as null.
            if (lastId != null) {
                responseObj.put("lastMessageId", lastId);
            }
            
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), responseObj, ResponseStatus.SUCCESS);
        } catch (Exception e) {
            Log.error(AIChatAPIService.class, "Error in getChatHistory", e);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI") + ": " + e.getMessage(), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Save chat message to history (explicit call)
     */
    public GenericServiceResponse saveChatMessage(String user, String account, String userMessage, String aiResponse) {
        try {
            Log.debug(AIChatAPIService.class, "saveChatMessage - user: " + user + ", account: " + account);
            
            // Stores the pair exactly as given, without the trimming or empty check that
            // sendChatMessage applies; a successful save returns no payload.
            BridgegatePersister.getInstance().saveAIChatMessage(user, account, userMessage, aiResponse);
            
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
        } catch (Exception e) {
            Log.error(AIChatAPIService.class, "Error in saveChatMessage", e);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI") + ": " + e.getMessage(), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Clear chat history for user and account
     */
    public GenericServiceResponse clearChatHistory(String user, String account) {
        try {
            Log.debug(AIChatAPIService.class, "clearChatHistory - user: " + user + ", account: " + account);
            
            // Removes the history for this user and account pair; the response carries no payload
            // and no count of removed entries.
            BridgegatePersister.getInstance().clearAIChatHistory(user, account);
            
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
        } catch (Exception e) {
            Log.error(AIChatAPIService.class, "Error in clearChatHistory", e);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI") + ": " + e.getMessage(), null, ResponseStatus.FAILED);
        }
    }
}
