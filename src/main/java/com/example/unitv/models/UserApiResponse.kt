/*
 * Gson models for a provider's reply; each field is null when the reply leaves it out.
 */
package com.example.unitv.models

import com.google.gson.annotations.SerializedName

data class UserApiResponse(@SerializedName("user_info") val userInfo: UserInfo?)

data class UserInfo(val status: String?, val exp_date: Long?)
