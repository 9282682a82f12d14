package com.selretor.app.core

/** License data. */
data class LicenseInfo(val key: String, val device: String, val expires: Long, val issued: Long, val name: String)
