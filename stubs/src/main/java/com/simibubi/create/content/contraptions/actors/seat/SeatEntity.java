// Stand-in for Create: com.simibubi.create.content.contraptions.actors.seat.SeatEntity, a plain placeholder written from this program's callers.
package com.simibubi.create.content.contraptions.actors.seat;

public class SeatEntity {
}
