/**
 * Buffers draw requests as parallel id and layer arrays linked through an IndexList. draw walks
 * size entries from head and hands each one to World.scene.draw. It then empties the list by
 * setting tail to head and size to 0, even after a draw throws.
 */
public final class RenderQueue {

        boolean active;
        IndexList list;
        int[] layers;
        int[] ids;

        public final void draw(GraphicsWrapper paint) {
                try {
                        short elemId;
                        int count;
                        count = 0;
                        for (elemId = list.head; count < list.size; ++count) {
                                int id = this.ids[elemId];
                                int layer = this.layers[elemId];
                                World.scene.draw(id, paint, layer);
                                elemId = list.next(elemId);
                        }
                } catch (Exception exc) {
                        exc.printStackTrace();
                }

                list.tail = list.head;
                list.size = 0;
        }
}
