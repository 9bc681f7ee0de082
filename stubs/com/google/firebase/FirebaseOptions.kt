// Stand-in for Firebase core (com.google.firebase:firebase-common): the project settings an app is initialized with.
package com.google.firebase

class FirebaseOptions private constructor(
    val applicationId: String?,
    val projectId: String?,
    val apiKey: String?,
) {

    class Builder {
        private var applicationId: String? = null
        private var projectId: String? = null
        private var apiKey: String? = null

        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }

        fun setProjectId(projectId: String) = apply { this.projectId = projectId }

        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }

        fun build() = FirebaseOptions(applicationId, projectId, apiKey)
    }
}
