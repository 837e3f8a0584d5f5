/*
 * Keeps a doubly linked list of objects with a count, and hands out Cursor objects that walk it
 * from head to tail. The links point so that prev leads toward the tail and next toward the head:
 * the head's next and the tail's prev are null, and Cursor.next follows prev. Operations return
 * long status codes: 0 on success, -6 when removing from an empty list, and -17 or -18 for a null
 * or past-the-end cursor, depending on the method. Removed or read values come back in slot 0 of a
 * caller-supplied array, which must have at least one slot.
 */
package com.a.config;

import com.obmeren.core.LongChecks;

public class DoublyLinkedList
{
    // 双向链表结点
    protected class Node
    {
        Node prev; // 前驱结点
        Node next; // 后继结点
        Object value; // 当前保存的值

        public Node(Object value)
        {
            this.value = value;
        }
    }

    /**
     * A position in the list; a cursor whose node is null is past the end, and copies are
     * independent, so advancing one leaves the other in place.
     */
    public static class Cursor
    {
        // 定位的结点
        private Node node;

        public Cursor()
        {
            this.node = null;
        }

        Cursor(Node node)
        {
            this.node = node;
        }

        // 判断结点是否为空
        public boolean hasNext()
        {
            return node != null;
        }

        public Cursor copy()
        {
            return new Cursor(this.node); // 需要创建新的Cursor来避免操作同一结点的引用
        }

        // 返回当前游标所在结点的值，并移动游标
        public Object next()
        {
            // Following prev steps from head toward tail; for example, after addLast of "0" then
            // "1", the cursor yields "0" then "1". Calling this past the end throws
            // NullPointerException because node is null.
            Object value = node.value;
            node = node.prev;
            return value;
        }

        public Object current()
        {
            // Like next, this needs a non-null node, but it leaves the cursor where it is.
            return node.value;
        }
    }

    private Node head = null;
    private Node tail = null;
    /**
     * Raised by each add and lowered only in unlink, so every removal path goes through unlink to
     * keep size right.
     */
    private int count = 0;

    // 注销指定结点，也就是将该结点分离出去
    private void unlink(Node element)
    {
        // 分离前驱结点
        if (element.prev != null)
        {
            element.prev.next = element.next;
        }
        // 分离后继结点
        if (element.next != null)
        {
            element.next.prev = element.prev;
        }
        // Only the neighbours are relinked; the node's own links and the head and tail fields are
        // left for the caller, which removeFirst, removeLast and removeAt fix afterwards.
        count--; // 一个结点被注销，链表结点数减一
    }

    /**
     * Each check runs only if every earlier one passed, so the first failure skips the rest and
     * false is returned.
     */
    public static boolean selfTest()
    {
        DoublyLinkedList list = new DoublyLinkedList();


        Object[] pValue = new Object[1];

        boolean bSuccess;

        // 验证链表是否为空
        bSuccess = list.size() == 0;

        // 测试AddFirst
        if (bSuccess)
        {
            bSuccess = list.addFirst("1") == 0;
        }

        // 测试RemoveFirst
        if (bSuccess)
        {
            bSuccess = list.removeFirst(pValue) == 0;
        }

        if (bSuccess)
        {
            // Compares references, which matches here because the very literal that was stored is
            // the one handed back.
            bSuccess = pValue[0] == "1";
        }

        if (bSuccess)
        {
            bSuccess = list.size() == 0;
        }

        // 测试AddFirst
        if (bSuccess)
        {
            bSuccess = list.addFirst("5") == 0;
        }

        // 测试RemoveLast
        if (bSuccess)
        {
            bSuccess = list.removeLast(pValue) == 0;
        }


        if (bSuccess)
        {
            bSuccess = pValue[0] == "5";
        }
        if (bSuccess)
        {
            bSuccess = list.size() == 0;
        }

        // 测试混合使用AddAndRemove
        if (bSuccess)
        {
            bSuccess = list.addLast("8") == 0;
        }

        if (bSuccess)
        {
            bSuccess = list.removeLast(pValue) == 0;
        }


        if (bSuccess)
        {
            bSuccess = pValue[0] == "8";
        }

        if (bSuccess)
        {
            bSuccess = list.size() == 0;
        }


        if (bSuccess)
        {
            bSuccess = list.addLast("8") == 0;
        }

        if (bSuccess)
        {
            bSuccess = list.removeFirst(pValue) == 0;
        }

        if (bSuccess)
        {
            bSuccess = pValue[0] == "8";
        }

        if (bSuccess)
        {
            bSuccess = list.size() == 0;
        }
        // 测试无效Remove
        if (bSuccess)
        {
            bSuccess = list.removeFirst(pValue) == -6;
        }

        if (bSuccess)
        {
            bSuccess = list.removeLast(pValue) == -6;
        }

        if (bSuccess)
        {
            // A null cursor to removeAt must give -17, not -18.
            bSuccess = list.removeAt(null, pValue) == -17;
        }

        // 测试迭代器为空
        if (bSuccess)
        {
            Cursor pos = list.iterator();
            bSuccess = !pos.hasNext();
        }
        // 测试连续100个值的添加和移除操作
        if (bSuccess)
        {
            for (int ii = 0; ii < 100 && bSuccess; ++ii)
            {
                bSuccess = list.addLast(String.valueOf(ii)) == 0;
            }
        }

        // 验证链表结点
        if (bSuccess)
        {
            bSuccess = list.size() == 100;
        }

        // 测试使用迭代器来访问添加的链表值
        if (bSuccess)
        {
            int ii = 0;
            // Each pass copies the cursor, advances the original, then removes the copied node.
            // The copy must still hold the old node, and the value must equal the loop index
            // because addLast built 0 to 99 from the head. After 100 removals the size must be 0.
            for (Cursor pos = list.iterator(); pos.hasNext() && bSuccess; ++ii)
            {
                Cursor cp = pos.copy();
                String pCurrent = (String) pos.next();

                bSuccess = cp.node != pos.node;
                if (bSuccess)
                {
                    bSuccess = pCurrent.equals(String.valueOf(ii));
                }
                if (bSuccess)
                {
                    bSuccess = ((String) cp.current()).equals(String.valueOf(ii));
                }
                if (bSuccess)
                {
                    bSuccess = list.removeAt(cp, pValue) == 0;
                }
                if (bSuccess)
                {
                    bSuccess = String.valueOf(ii).equals((String) pValue[0]);
                }
            }
            if (bSuccess)
            {
                bSuccess = list.size() == 0;
            }
            if (bSuccess)
            {
                DebugLog.log(1, "SktList Test pass");
            }
        }
        return bSuccess;
    }

    // 查找指定位置的结点
    public long findAt(long lIndex, Cursor volatile_Cursor)
    {
        long lName = 0;
        long lPos = 0;

        Cursor clVolatile = iterator();

        if (volatile_Cursor == null)
        {
            lName = -18;
        }

        if (LongChecks.isNonNegative(lName))
        {
            // Cleared first, so a failed search leaves the cursor empty rather than on an earlier
            // node.
            volatile_Cursor.node = null;

            // Index 0 is the head; index 2 on a list 0,1,2,3 stops after two steps at the third
            // node. A negative or too-large index never matches, so the cursor stays null and -17
            // is returned.
            while (clVolatile.hasNext())
            {
                if (lPos == lIndex)
                {
                    volatile_Cursor.node = clVolatile.node;
                    break;
                }
                ++lPos;
                clVolatile.next();
            }

            if (volatile_Cursor.node == null)
            {
                lName = -17;
            }
        }

        return lName;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Function: Insert
    ////////////////////////////////////////////////////////////////////////////////
    // 插入新的结点
    public long insertAfter(Cursor volatile_Cursor, Object pReference)
    {
        long lRet = 0;

        if (volatile_Cursor == null)
        {
            lRet = -18;
        }

        // The new node goes on the next side of the cursor's node, which is toward the head. In
        // iteration order it therefore comes just before the cursor's value, and inserting at the
        // head makes it the new head. The tail field is not touched here.
        if (LongChecks.isNonNegative(lRet))
        {
            Node pos = volatile_Cursor.node; // 游标所指的结点
            Node element = new Node(pReference); // 创建新的结点

            // 检测上述结点是否创建成功
            if (element == null)
            {
                lRet = -2;
            }

            // 检测结点是否存在
            if (LongChecks.isNonNegative(lRet))
            {
                if (pos == null)
                {
                    lRet = -18;
                }
            }

            // 将新结点插入到游标结点之后
            if (LongChecks.isNonNegative(lRet))
            {
                // 新结点的后继结点指向游标结点的后继结点
                element.next = pos.next;
                if (element.next != null)
                {
                    // 原后继结点的前驱结点指向新的结点
                    element.next.prev = element;
                }
                // 新结点的前驱结点指向游标结点
                element.prev = pos;
                // 游标结点的后继结点指向新结点
                pos.next = element;
                // 设置新结点的值
                element.value = pReference;
                // 如果游标结点为头结点，则新结点成为头结点
                if (this.head == pos)
                {
                    head = element;
                }
                ++count; // 链表元素数量加一
            }
        }

        return lRet;
    }

    /**
     * Copies the cursor's value into value[0] without moving the cursor; a null cursor or one past
     * the end gives -17 and leaves value untouched.
     */
    public long readAt(Cursor volatile_Cursor, Object[] value)
    {
        long lRet = 0;

        if (volatile_Cursor == null)
        {
            lRet = -17;
        }

        if (LongChecks.isNonNegative(lRet))
        {
            Node pos = volatile_Cursor.node;

            if (pos != null)
            {
                value[0] = pos.value;
            }
            else
            {
                lRet = -17;
            }
        }

        return lRet;
    }

    /**
     * The new node's prev links to the old head and the old head's next links back, making the new
     * node the head; on an empty list it is also the tail, and count goes from 0 to 1.
     */
    public long addFirst(Object value)
    {
        long lRet = 0;

        Node element = new Node(value); // 创建新的结点
        if (element == null)
        {
            lRet = -2;
        }

        if (LongChecks.isNonNegative(lRet))
        {
            if (this.head != null)
            {
                // 当前头结点应该指向新的结点
                this.head.next = element;
            }
            // 新的结点应该指向当前头结点
            element.prev = head;
            // 新头结点的后继结点应该指向NULL,否则无法判断是否为链表头
            element.next = null;
            // 设置新的头结点
            this.head = element;

            if (this.tail == null)
            {
                // 只有在链表为空时才设置
                this.tail = element;
            }
            ++count; // 结点数量加1
        }

        return lRet;
    }


    /**
     * Head moves to the old head's prev, its neighbour toward the tail.
     */
    public long removeFirst(Object[] value)
    {
        long lRet = 0;
        Node head = this.head; // 保存当前头结点的引用
        // 检测 Head 是否存在
        if (head != null)
        {
            // 保存头结点的值
            value[0] = head.value;
            // 分离该结点
            this.unlink(head);
            // 设置新的头结点
            this.head = head.prev;
            if (this.head == null)
            {
                // 当前头结点为空时只有一种可能：链表中只有一个结点，
                // 需要特殊处理，因为链表已经没有结点
                this.tail = null;
            }
        }
        else
        {
            // 移除失败，链表可能为空
            lRet = -6;
        }

        return lRet;
    }

    /**
     * On an empty list the cursor is already past the end, so hasNext is false.
     */
    public Cursor iterator()
    {
        // 创建指向头结点的游标
        return new Cursor(this.head);
    }

    int size()
    {
        return this.count;
    }


    /**
     * A null cursor or one past the end gives -17. The cursor still holds the removed node
     * afterwards, so callers advance a separate copy before removing, as selfTest does.
     */
    public long removeAt(Cursor volatile_Cursor, Object[] pReference)
    {
        long lRet = 0;
        Node pos = null;

        if (volatile_Cursor != null)
        {
            pos = volatile_Cursor.node;
        }
        else
        {
            lRet = -17;
        }
        if (LongChecks.isNonNegative(lRet))
        {

            if (pos != null)
            {
                pReference[0] = pos.value;
                this.unlink(pos); // 分离该结点
                if (head == pos)
                {
                    // 如果该结点为头结点，则必须要更新现有头结点为其前驱结点
                    this.head = pos.prev;
                }
                if (tail == pos)
                {
                    // 如果该结点为尾结点，则必须要更新现有尾结点为其后继结点
                    this.tail = pos.next;
                }
            }
            else
            {
                lRet = -17;
            }
        }

        return lRet;
    }

    /**
     * Mirrors addFirst: the new node's next links to the old tail, and it also becomes the head
     * when the list was empty.
     */
    public long addLast(Object value)
    {
        long lRet = 0;

        Node element = new Node(value);// 创建新的结点
        if (element == null)
        {
            lRet = -2;
        }

        if (LongChecks.isNonNegative(lRet))
        {
            if (this.tail != null)
            {
                // 当前尾结点应该指向新的结点
                this.tail.prev = element;
            }
            // 新的结点应该指向当前尾结点
            element.next = this.tail;
            // 新尾结点的前驱结点应该指向NULL,否则无法判断是否为链表尾
            element.prev = null;
            // 设置新的尾结点
            this.tail = element;

            if (this.head == null)
            {
                // 只有在链表为空时才设置
                this.head = element;
            }
            ++count; // 结点数量加1
        }

        return lRet;
    }

    /**
     * Tail moves to the old tail's next, its neighbour toward the head, and emptying the list also
     * clears head.
     */
    public long removeLast(Object[] value)
    {
        long lRet = 0;

        Node tail = this.tail; // 保存当前尾结点的引用
        // 检测 tail 是否存在
        if (tail != null)
        {
            // 保存尾结点的值
            value[0] = tail.value;
            // 分离该结点
            this.unlink(tail);
            // 设置新的尾结点
            this.tail = tail.next;
            if (this.tail == null)
            {
                // 当前尾结点为空时只有一种可能：链表中只有一个结点，
                // 需要特殊处理，因为链表已经没有结点
                this.head = null;
            }
        }
        else
        {
            // 移除失败,链表可能为空
            lRet = -6;
        }

        return lRet;
    }
}
