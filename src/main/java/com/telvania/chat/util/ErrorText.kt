/*
 * Turns backend error strings and thrown exceptions into Chinese text for display. The private
 * localize step first strips a leading "ApiError:", "Error:" or "TypeError:" prefix. It then tries
 * an exact lookup in knownMessages, keeps text that already holds CJK characters, and otherwise
 * takes the first matching regex in patternMessages. The public extensions String.userErrorMessage
 * and Throwable.userMessage both route through localize and supply their own fallback when it
 * returns null. For a Retrofit HttpException, the text comes from the JSON error body, or from the
 * HTTP status code when that body yields nothing usable.
 */
package com.telvania.chat.util

import retrofit2.HttpException
import java.io.IOException

/**
 * Keys must equal the cleaned message exactly, including case and punctuation. For example,
 * "invalid request" misses this table and falls through to the generic "invalid|expired" pattern.
 * Several backend messages deliberately share one translation, such as the session and token
 * failures that all ask the user to log in again.
 */
private val knownMessages = mapOf(
    "Invalid username or password" to "用户名或密码错误",
    "Username is already registered" to "该用户名已被注册",
    "Registration is disabled" to "当前未开放注册",
    "Invalid request" to "请求参数无效，请检查后重试",
    "Authentication required" to "请先登录",
    "Invalid or expired access token" to "登录状态已失效，请重新登录",
    "Session is no longer active" to "登录状态已失效，请重新登录",
    "Session has expired" to "登录状态已过期，请重新登录",
    "Invalid refresh token" to "登录状态已失效，请重新登录",
    "Refresh token reuse revoked the session" to "登录状态存在异常，请重新登录",
    "Account is not active" to "账号当前不可用，请联系管理员",
    "Permission denied" to "没有权限执行此操作",
    "User not found" to "未找到该用户",
    "Contact already exists" to "对方已经是你的联系人",
    "You are already contacts" to "对方已经是你的联系人",
    "Friend request already pending" to "好友申请已发送，请等待对方处理",
    "Friend request not found" to "好友申请不存在或已删除",
    "Friend request has already been handled" to "该好友申请已处理",
    "Friend request approval is required before messaging" to "双方互为好友后才能发送消息，请先重新添加好友",
    "Cannot send a friend request to yourself" to "不能向自己发送好友申请",
    "This user does not accept friend requests" to "对方暂不接受好友申请",
    "A shared active group is required to send this friend request" to "需要与对方拥有共同的正常群聊才能发送好友申请",
    "Accept or decline the incoming friend request first" to "请先处理对方发来的好友申请",
    "This interaction is not allowed" to "当前无法执行此操作",
    "Only mutual friends can be added directly to a group" to "只能将互为好友的联系人直接拉入群聊",
    "Current password is incorrect" to "当前密码错误",
    "Password is incorrect" to "密码错误",
    "Device session not found" to "设备会话不存在或已退出",
    "Only a group owner or administrator can invite members" to "仅群主或管理员可以邀请成员",
    "Group members are muted" to "群主已开启全员禁言，普通成员暂时不能发送消息",
    "Photo messages are disabled in this group" to "群主已禁止普通成员发送照片",
    "Video files are disabled in this group" to "群主已禁止普通成员发送视频文件",
    "Video messages are disabled in this group" to "群主已禁止普通成员发送视频消息",
    "Voice messages are disabled in this group" to "群主已禁止普通成员发送语音消息",
    "File messages are disabled in this group" to "群主已禁止普通成员发送文件",
    "Links are disabled in this group" to "群主已禁止普通成员发送链接",
    "Members cannot delete messages in this group" to "群主已禁止普通成员撤回消息",
    "Clearing history is disabled in this group" to "群主已禁止普通成员清空聊天记录",
    "Members cannot invite other users" to "群主已关闭普通成员邀请权限",
    "Members cannot start direct chats from this group" to "群主已禁止普通成员从群聊发起私聊",
    "Only a group owner or administrator can manage group invites" to "仅群主或管理员可以管理群邀请",
    "Only a group owner or administrator can view join requests" to "仅群主或管理员可以查看加群申请",
    "Only a group owner or administrator can modify group settings" to "仅群主或管理员可以修改群资料",
    "Group not found" to "群聊不存在或已解散",
    "This group has been dissolved" to "该群聊已解散",
    "Invite link not found" to "邀请链接不存在或已失效",
    "Group join request not found" to "加群申请不存在或已删除",
    "Group join request has already been handled" to "该加群申请已处理",
    "Attachment exceeds the size limit" to "文件过大，请选择较小的文件",
    "Request body exceeds the size limit" to "提交内容过大，请精简后重试",
    "Unsupported media type" to "不支持该文件类型",
    "Avatar must be JPEG, PNG, or WebP" to "头像仅支持 JPEG、PNG 或 WebP 格式",
    "Avatar contents do not match its image type" to "头像文件内容与图片格式不符",
    "Avatar not found" to "头像不存在或已删除",
    "Avatar file not found" to "头像文件不存在或已删除",
    "Too many requests" to "操作过于频繁，请稍后重试",
    "Internal server error" to "服务暂时不可用，请稍后重试",
    "Two-factor challenge is invalid or expired" to "二次验证已失效，请重新登录",
    "The verification code is invalid or has already been used" to "验证码错误或已使用，请重新输入",
    "A valid meeting password is required" to "请输入正确的会议密码",
    "Meeting not found" to "会议不存在或已删除",
    "Meeting occurrence not found" to "会议场次不存在或已删除",
    "Recording consent is required before joining" to "需要同意录制授权后才能加入会议",
    "Recording is disabled for this meeting" to "该会议已禁用录制",
    "The resource has changed; reload and retry" to "内容已发生变化，请刷新后重试",
    "Conversation not found" to "会话不存在或已被删除",
    "Direct conversation not found" to "私聊会话不存在或已被删除",
    "You are muted in this conversation" to "你已被禁言，暂时不能执行此操作",
    "Call not found" to "通话不存在或已结束",
    "Call has already ended" to "通话已经结束",
    "Call state does not allow this action" to "当前通话状态不支持此操作，请刷新后重试",
    "The other participant is unavailable" to "对方当前无法接听，请稍后再试",
    "This conversation already has an active call" to "当前会话已有进行中的通话",
    "Only the callee can accept a call" to "仅通话接收方可以接听",
    "Only the callee can reject a call" to "仅通话接收方可以拒接",
    "Only the caller can cancel a call" to "仅通话发起方可以取消",
    "Call must be accepted before sending an offer" to "通话接听后才能建立连接",
    "Call must be accepted before sending an answer" to "请先接听通话再建立连接",
    "Call is not ready for ICE candidates" to "通话尚未准备好，请稍后重试",
    "Invalid amount" to "金额格式无效，请检查后重试",
    "Amount must be a positive integer" to "金额格式无效，请检查后重试",
    "Amount must be greater than zero" to "金额必须大于零",
    "Amount exceeds the supported range" to "金额超出支持范围",
    "Minimum withdrawal amount is CNY 10.00" to "提现金额不能低于 10 元",
    "Bind a bank card before requesting a withdrawal" to "请先绑定银行卡再申请提现",
    "Idempotency key was already used for a different request" to "请求标识已用于其他操作，请刷新后重试",
    "Direct red packets must contain exactly one share" to "单聊红包仅支持一份",
    "Every red packet share must be at least one cent" to "每份红包至少为 0.01 元",
    "Normal red packets must divide equally between all shares" to "普通红包总金额必须能平均分配",
    "Custom red packet display amounts require administrator permission" to "当前账号没有自定义红包展示金额权限",
    "clientMsgId was already used" to "消息标识已使用，请刷新后重试",
    "Red packet not found" to "红包不存在或已删除",
    "Only the other direct conversation member can claim this red packet" to "仅红包接收方可以领取",
    "All red packet shares have been claimed" to "红包已被抢完",
    "This red packet is no longer active" to "红包当前不可领取",
    "This red packet has expired" to "红包已过期",
    "This red packet changed before it could be claimed" to "红包状态已变化，请刷新后重试",
)

/**
 * Order matters because localize takes the first pattern that matches. "Token already expired"
 * hits "already" and gets the refresh text, not the "invalid|expired" text below it. "Socket not
 * found" hits the network pattern before "not found". The first pattern's "timed?\s*out" covers
 * "timeout", "timed out" and "time out".
 */
private val patternMessages: List<Pair<Regex, String>> = listOf(
    Regex("failed to fetch|network request failed|failed to connect|unable to resolve host|timed?\\s*out|timeout|econn(reset|refused)|enotfound|socket", RegexOption.IGNORE_CASE)
        to "网络连接失败，请检查网络后重试",
    Regex("notallowederror|permission denied|securityerror", RegexOption.IGNORE_CASE)
        to "未获得设备或操作权限，请检查系统设置",
    Regex("notfounderror|requested device not found", RegexOption.IGNORE_CASE)
        to "未检测到可用设备",
    Regex("notreadableerror|could not start .*source|device in use", RegexOption.IGNORE_CASE)
        to "设备暂时不可用，请关闭其他占用程序后重试",
    Regex("insufficient.*balance|balance.*insufficient|not enough.*balance", RegexOption.IGNORE_CASE)
        to "钱包余额不足",
    Regex("withdrawal.*(minimum|below)|minimum.*withdrawal", RegexOption.IGNORE_CASE)
        to "提现金额低于最低限额",
    Regex("only .* can|forbidden|not allowed|unauthori[sz]ed", RegexOption.IGNORE_CASE)
        to "没有权限执行此操作",
    Regex("already|duplicate|conflict", RegexOption.IGNORE_CASE)
        to "当前状态已变化或操作已完成，请刷新后重试",
    Regex("not found", RegexOption.IGNORE_CASE)
        to "请求的内容不存在或已删除",
    Regex("invalid|expired", RegexOption.IGNORE_CASE)
        to "请求无效或已过期，请检查后重试",
    Regex("required|missing", RegexOption.IGNORE_CASE)
        to "请完整填写必填信息",
    Regex("too many|rate.?limit", RegexOption.IGNORE_CASE)
        to "操作过于频繁，请稍后重试",
)

/**
 * Returns null for null or blank input, for input that is only a prefix, or when no rule applies,
 * leaving each caller to choose its fallback.
 */
private fun localize(message: String?): String? {
    // Only one anchored, case-insensitive prefix is removed. "Error: User not found" becomes "User
    // not found", but "Error: TypeError: x" still starts with "TypeError: x". The second trim
    // drops any whitespace left behind.
    val cleaned = message
        ?.trim()
        ?.replace(Regex("^(ApiError|Error|TypeError):\\s*", RegexOption.IGNORE_CASE), "")
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?: return null

    // The exact table is checked before the patterns so specific texts win. For example, "Group
    // not found" maps to its own translation rather than the generic "not found" text.
    knownMessages[cleaned]?.let { return it }
    // Text that already contains CJK characters is shown as is.
    if (cleaned.any { it.code in 0x3400..0x9fff }) return cleaned

    // Each pattern only needs to match somewhere in the text, not the whole string. Null here
    // means nothing matched.
    return patternMessages
        .firstOrNull { (pattern, _) -> pattern.containsMatchIn(cleaned) }
        ?.second
}

/**
 * Used for raw message strings. An empty string, or text such as "quota" that matches no rule,
 * yields the fallback.
 */
fun String.userErrorMessage(fallback: String = "操作失败，请稍后重试"): String =
    localize(this) ?: fallback

/**
 * The branch is chosen by exception type. Each branch falls back to its own default when localize
 * returns null, including a null exception message.
 */
fun Throwable.userMessage(): String = when (this) {
    is HttpException -> {
        // Any failure while reading the error body becomes an empty string, so the status-code
        // mapping below still produces a result.
        val body = runCatching { response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        // Captures the first "message":"..." value. For example, a body of
        // {"error":"x","message":"Group not found"} yields "Group not found". The capture ends at
        // the next double quote, and JSON escapes inside it are not decoded.
        val backendMessage = Regex("\\\"message\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"")
            .find(body)
            ?.groupValues
            ?.get(1)
        // The backend message wins whenever localize recognises it, and the status code is used
        // only otherwise. A 429 whose body says "Too many requests" gets the table text. A 503
        // whose body says "upstream" matches no rule and gets the 5xx text.
        localize(backendMessage) ?: when (code()) {
            401 -> "登录状态已失效或账号密码错误，请重新登录"
            403 -> "没有权限执行此操作"
            404 -> "未找到指定用户或内容"
            // 408 and 429 share one text because both cases tell the user to wait and retry.
            // Status codes not listed here show the numeric code in the generic message.
            408, 429 -> "操作过于频繁或请求超时，请稍后重试"
            413 -> "文件过大，请选择较小的文件"
            in 500..599 -> "服务暂时不可用，请稍后重试"
            else -> "请求失败（${code()}），请稍后重试"
        }
    }
    is IOException -> localize(message) ?: "网络连接失败，请检查网络后重试"
    else -> localize(message) ?: "操作失败，请稍后重试"
}
