package com.zenmerex.desktop.node

/** Adapts the outer class's [NodeRemote.linkCheck] to the [NodeLinkWatch] probe shape. */
private class NodeRemoteLinkCheck(private val receiver: NodeRemote) : suspend () -> NodeLinkWatch.Check? {
    /**
     * Each call runs linkCheck again; no earlier result is reused.
     */
    override suspend operator fun invoke(): NodeLinkWatch.Check? = receiver.linkCheck()
}
