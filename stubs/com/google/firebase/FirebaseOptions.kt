// Stand-in for Firebase core (com.google.firebase:firebase-common): the project settings an app is initialized with.
// Nothing here reads them back, so the builder only accepts them.
package com.google.firebase

class FirebaseOptions private constructor() {

    class Builder {
        fun setApplicationId(applicationId: String) = this

        fun setProjectId(projectId: String) = this

        fun setApiKey(apiKey: String) = this

        fun build() = FirebaseOptions()
    }
}
