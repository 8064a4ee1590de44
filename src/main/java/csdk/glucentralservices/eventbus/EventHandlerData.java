package csdk.glucentralservices.eventbus;

/**
 * What a subscription carries through native code and back to ServerEventBus.handleEvent.
 */
class EventHandlerData {
    final IServerEventBus eventBus;
    final IServerEventHandler handler;

    EventHandlerData(IServerEventBus eventBus, IServerEventHandler handler) {
        this.eventBus = eventBus;
        this.handler = handler;
    }
}
