/*
 * Builds the JSON text frames for a chat WebSocket session, one companion method per event type,
 * each returning a serialized JSONObject. Every frame carries an "id" from generateEventId and an
 * "event_type", and most also carry a "data" object. The class only formats messages and holds no
 * state. The audio format declared in chatUpdate describes the bytes that appendAudioBuffer later
 * sends, so the two must agree.
 */
package com.gizwits.cozeSocket

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class CozeWebSocketEvents {
    companion object {
        /**
         * The id is the current epoch time in milliseconds as a decimal string, so two events
         * built within the same millisecond get the same id.
         */
        private fun generateEventId(): String {
            return System.currentTimeMillis().toString()
        }

        /**
         * NO_WRAP keeps the Base64 text free of line breaks, so the chunk fits in one JSON string
         * value; for example, 3 input bytes become 4 characters. The bytes are not checked here,
         * so they must match the input_audio format set by chatUpdate.
         */
        fun appendAudioBuffer(audioData: ByteArray): String {
            val eventId = generateEventId()
            val base64Audio = Base64.encodeToString(audioData, Base64.NO_WRAP)

            val data = JSONObject().apply {
                put("delta", base64Audio)
            }

            return JSONObject().apply {
                put("id", eventId)
                put("event_type", "input_audio_buffer.append")
                put("data", data)
            }.toString()
        }

        //取消正在进行的聊天
        fun cancelChat(): String {
            return JSONObject().apply {
                put("id", generateEventId())
                put("event_type", "conversation.chat.cancel")
            }.toString()
        }

        /**
         * The user id, conversation id and auto_save_history flag are always written into
         * chat_config, while the optional maps and audio settings are added only when supplied.
         */
        fun chatUpdate(
            userId: String,
            conversationId: String,
            autoSaveHistory: Boolean = true,
            voiceId: String? = null,
            inputAudio: JSONObject? = null,
            outputAudio: JSONObject? = null,
            metaData: Map<String, String>? = null,
            customVariables: Map<String, String>? = null,
            extraParams: Map<String, String>? = null
        ): String {
            val eventId = generateEventId()

            val chatConfig = JSONObject().apply {
                put("auto_save_history", autoSaveHistory)
                put("conversation_id", conversationId)
                put("user_id", userId)

                // takeIf drops both null and empty maps, so such a field is left out of the frame
                // instead of being sent as an empty object.
                metaData?.takeIf { it.isNotEmpty() }?.let {
                    put("meta_data", JSONObject().apply {
                        it.forEach { (key, value) -> put(key, value) }
                    })
                }

                customVariables?.takeIf { it.isNotEmpty() }?.let {
                    put("custom_variables", JSONObject().apply {
                        it.forEach { (key, value) -> put(key, value) }
                    })
                }

                extraParams?.takeIf { it.isNotEmpty() }?.let {
                    put("extra_params", JSONObject().apply {
                        it.forEach { (key, value) -> put(key, value) }
                    })
                }
            }

            val chatData = JSONObject().apply {
                put("chat_config", chatConfig)
                // A caller's inputAudio object is passed through unchanged; otherwise the default
                // is 16 kHz mono 16-bit PCM, which works out to 16000 × 1 × 2 = 32000 bytes per
                // second of audio.
                if(inputAudio!=null){
                    put("input_audio", inputAudio)
                }else{
                    put("input_audio", JSONObject().apply {
                        put("format", "pcm")
                        put("codec", "pcm")
                        put("sample_rate", 16000)
                        put("channel", 1)
                        put("bit_depth", 16)
                    })
                }
                // outputAudio takes precedence over voiceId, which is used only when outputAudio
                // is null; when both are null, no output_audio key is written.
                if(outputAudio!=null){
                    put("output_audio", outputAudio)
                }else{
                    if (voiceId != null) {
                        put("output_audio", JSONObject().apply {
                            put("codec", "pcm")
                            put("speech_rate", 0)
                            put("voice_id", voiceId)
                            put("pcm_config", JSONObject().apply {
                                put("sample_rate", 16000)
                            })
                        })
                    }
                }

            }

            return JSONObject().apply {
                put("id", eventId)
                put("event_type", "chat.update")
                put("data", chatData)
            }.toString()
        }

        fun clearAudioBuffer(): String {
            return JSONObject().apply {
                put("id", generateEventId())
                put("event_type", "input_audio_buffer.clear")
            }.toString()
        }

        fun clearConversation(): String {
            return JSONObject().apply {
                put("id", generateEventId())
                put("event_type", "conversation.clear")
            }.toString()
        }

        /**
         * Unlike the clear events, this one includes an empty "data" object.
         */
        fun completeAudioBuffer(): String {
            return JSONObject().apply {
                put("id", generateEventId())
                put("event_type", "input_audio_buffer.complete")
                put("data", JSONObject())
            }.toString()
        }

        /**
         * content_type becomes "text" or "object_string" according to isText, and content is sent
         * verbatim, so an object_string caller must pass content that is already serialized.
         */
        fun createMessage(
            content: String,
            isUser: Boolean = true,
            isText: Boolean = true
        ): String {
            val eventId = generateEventId()

            return JSONObject().apply {
                put("id", eventId)
                put("event_type", "conversation.message.create")
                put("data", JSONObject().apply {
                    put("role", if (isUser) "user" else "assistant")
                    put("content_type", if (isText) "text" else "object_string")
                    put("content", content)
                })
            }.toString()
        }

        fun createMultiModalMessage(
            text: String,
            fileUrls: List<String>,
            isUser: Boolean = true
        ): String {
            val eventId = generateEventId()

            // The text part is always the first element, followed by one file entry per URL in
            // list order; an empty fileUrls list yields an array with only the text part.
            val contentArray = JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "text")
                    put("text", text)
                })

                fileUrls.forEach { url ->
                    put(JSONObject().apply {
                        put("type", "file")
                        put("file_url", url)
                    })
                }
            }

            return JSONObject().apply {
                put("id", eventId)
                put("event_type", "conversation.message.create")
                put("data", JSONObject().apply {
                    put("role", if (isUser) "user" else "assistant")
                    put("content_type", "object_string")
                    // The array is stringified, so "content" holds a JSON string that contains the
                    // array rather than a nested JSON array, consistent with content_type
                    // object_string.
                    put("content", contentArray.toString())
                })
            }.toString()
        }

        // 提交执行结果
        fun submitToolOutputs(chatId:String,toolCallId:String,output:String): String {
            // Each call submits exactly one output for one tool call, wrapped in a single-element
            // tool_outputs array under the given chat id.
            return JSONObject().apply {
                put("id", generateEventId())
                put("event_type", "conversation.chat.submit_tool_outputs")
                put("data", JSONObject().apply {
                    put("chat_id", chatId)
                    put("tool_outputs", JSONArray().apply {
                        put(JSONObject().apply {
                            put("tool_call_id", toolCallId)
                            put("output", output)
                        })
                    })
                })
            }.toString()
        }
    }
}
