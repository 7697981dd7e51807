/*
 * Holds one team application by id with the applicant's display name and icon.
 */
package com.dorvaza.stardust_story

internal data class MadokaHallTeamApplication(
    val id: Int,
    val applicantName: String,
    val applicantIcon: String,
)
