package com.telvania.chat.data.api

/**
 * Amounts are sent as cent strings; displayAmountCents is null unless given.
 */
data class CreateRedPacketRequest(
    val type: String,             // 红包类型
    val amountCents: String,      // 金额(分)
    val totalCount: Int,          // 总份数
    val password: String,         // 密码
    val idempotencyKey: String,   // 幂等键
    val clientMsgId: String,          // 客户端消息 id
    val displayAmountCents: String? = null, // 展示金额(分),可选
)
