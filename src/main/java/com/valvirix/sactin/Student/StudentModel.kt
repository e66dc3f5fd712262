/*
 * An empty model, made Serializable so it can go into intents or bundles.
 */
package com.valvirix.sactin.Student

import java.io.Serializable

class StudentModel : Serializable
