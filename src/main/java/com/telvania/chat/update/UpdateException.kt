package com.telvania.chat.update

import java.io.IOException

/** 更新流程统一异常类型。 */
class UpdateException(
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
