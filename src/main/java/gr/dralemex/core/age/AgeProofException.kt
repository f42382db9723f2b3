package gr.dralemex.core.age

/** Any rejected or malformed age proof. */
class AgeProofException(message: String) : Exception(message)
