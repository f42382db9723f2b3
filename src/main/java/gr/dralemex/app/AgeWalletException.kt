package gr.dralemex.app

/** Raised by [AgeWallet] implementations when presentation fails or is declined. */
class AgeWalletException(message: String) : Exception(message)
