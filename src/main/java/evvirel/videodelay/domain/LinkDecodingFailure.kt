package evvirel.videodelay.domain

private class LinkDecodingFailure : Exception()
